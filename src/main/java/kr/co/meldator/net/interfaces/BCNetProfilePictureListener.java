package kr.co.meldator.net.interfaces;

import android.graphics.Bitmap;

/**
 * 프로필 사진 수신
 * 
 */
public interface BCNetProfilePictureListener {

	public enum BCNET_PROFILE_PICTURE_ERROR {
		UNKNOWN_ERROR,
	}

	/**
	 * 프로필 사진을 받은 경우 호출
	 * 
	 * @param id 사진 주인의 아이디
	 * @param picture 요청한 크기의 프로필 사진
	 */
	public void onReceivePictureComplete(String id, Bitmap picture);

	/**
	 * 프로필 사진을 받지 못한 경우 호출
	 * 
	 * @param error UNKNOWN_ERROR : unknown error.
	 */
	public void onReceivePictureError(BCNET_PROFILE_PICTURE_ERROR error);
}
