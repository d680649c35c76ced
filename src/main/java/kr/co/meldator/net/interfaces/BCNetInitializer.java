package kr.co.meldator.net.interfaces;

import android.app.Activity;

/**
 * 라이브러리 최초 구동시 필요한 설정값들
 * 
 */
public interface BCNetInitializer {

	public enum BCNET_OS {
		ANDROID, IOS
	}
	
	public enum BCNET_STORE {
		/**
		 * Release target returned by getStore; TEST and APP_STORE are valid values even though
		 * getStore's javadoc omits them.
		 */
		TEST, GOOGLE_PLAY, T_STORE, OLLEH_MARKET, U_PLUS_STORE, N_STORE, APP_STORE
	}
	
	/**
	 * 출시하고자 하는 스토어
	 * 
	 * @return <p> GOOGLE_PLAY : 구글</p>
	 *         <p> T_STORE : 티스토어</p> 
	 *         <p> OLLEH_MARKET : 올레마켓</p>
	 *         <p> U_PLUS_STORE : 유플러스 스토어</p>
	 *         <p> N_STORE : N스토어</p>
	 */
	public BCNET_STORE getStore();

	/**
	 * Activity 제공자
	 * 
	 * @return Activity
	 */
	public Activity getActivity();
}
