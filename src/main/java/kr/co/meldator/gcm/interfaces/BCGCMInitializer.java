package kr.co.meldator.gcm.interfaces;

import android.app.Activity;

import kr.co.meldator.net.interfaces.BCNetInitializer;

/**
 * Android [MeldatorGCM] 초기화 데이터 객체 Interface.
 */
public interface BCGCMInitializer {
	public Activity getActivity();
	public String getSenderId();
	/**
	 * Reuses the BCNet store enum rather than a GCM-specific one.
	 */
	public BCNetInitializer.BCNET_STORE getStore();
}
