package kr.co.meldator.net.interfaces;

import java.util.List;

public interface BCNetFacebookListener {
	
	public enum BCNET_FACEBOOK_ERROR {
		/**
		 * REQUEST_ERROR covers Request calls and FEED_ERROR covers feed or publish calls; both
		 * arrive through onFacebookError.
		 */
		REQUEST_ERROR, FEED_ERROR
	}

	/**
	 * 페이스북 Request 통신 완료 후 호출되는 콜백 메소드
	 * 
	 * @param listResponse
	 *            페이스북 Request 통신 결과를 문자열로 변환한 리스트
	 */
	public void onFacebookRequestComplete(List<String> listResponse);

	/**
	 * 페이스북 Request 통신 또는 피드 오류 발생시 호출되는 콜백 메소드
	 * 
	 * @param error
	 *            <p>
	 *            <b>REQUEST_ERROR</b> : Facebook Request 에러 </p> 
	 *            <p><b>FEED_ERROR</b> : Facebook Feed 에러 </p>
	 */
	public void onFacebookError(BCNET_FACEBOOK_ERROR error);

	/**
	 * 페이스북 Feed 통신 완료 후 호출되는 콜백 메소드
	 */
	public void onFacebookFeedOrPublishComplete();
}
