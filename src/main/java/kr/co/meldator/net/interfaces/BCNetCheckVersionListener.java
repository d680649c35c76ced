package kr.co.meldator.net.interfaces;

public interface BCNetCheckVersionListener {
	
	public enum BCNET_CHECK_VERSION_RESULT {
		/**
		 * UPDATE_REQUIRED blocks login, while UPDATE_RECOMMENDATION only suggests an update and
		 * login may continue.
		 */
		UPDATE_NOT_REQUIRED, UPDATE_REQUIRED, UPDATE_RECOMMENDATION, UNKNOWN_ERROR,
	}
	
	/**
	 * 서버로부터 앱 버전 체크 결과를 받는 메소드
	 * 
	 * @param result <p>UPDATE_NOT_REQUIRED : 최신 버전</p>
	 * 				 <p>UPDATE_REQUIRED : 업데이트 필요. 로그인할 수 없습니다.</p>
	 * 				 <p>UPDATE_RECOMMENDATION : 업데이트 권장</p>
	 * 				 <p>UNKNOWN_ERROR : 알 수 없는 오류</p>
	 */
	public void onCheckVersion(BCNET_CHECK_VERSION_RESULT result);
}
