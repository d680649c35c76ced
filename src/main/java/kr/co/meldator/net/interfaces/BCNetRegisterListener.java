package kr.co.meldator.net.interfaces;

public interface BCNetRegisterListener {

	public enum BCNET_REGISTER_ERROR {
		/**
		 * Single value, so every registration failure is reported as UNKNOWN_ERROR.
		 */
		UNKNOWN_ERROR,
	}
	
	/**
	 * 서버로 부터 회원가입 실패 결과를 받는 메소드 
	 * 
	 * @param error UNKNOWN_ERROR : unknown error.
	 */
	public void onRegisterError(BCNET_REGISTER_ERROR error);
	
	/**
	 * 서버로 부터 회원가입 응답이 도달한 경우 호출되는 메시지 
	 */
	public void onRegisterComplete();

}
