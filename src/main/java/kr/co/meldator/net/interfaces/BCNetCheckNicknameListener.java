package kr.co.meldator.net.interfaces;

public interface BCNetCheckNicknameListener {

	/**
	 * Reasons a nickname check can fail; UNKNOWN_ERROR covers any failure not tied to the nickname
	 * itself.
	 */
	public enum BCNET_CHECK_NICKNAME_ERROR {
		OVERLAP, UNDER_LENGTH, OVER_LENGTH,INVALID_CHARACTER, UNKNOWN_ERROR,
	}
	
	/**
	 * 서버로 부터 닉네임 중복체크 완료 후 결과를 받는 메소드
	 * 
	 * @param error <p> OVERLAP : 닉네임 중복 오류 </p>
	 * 				<p> UNDER_LENGTH : 닉네임 길이가 짧은 경우 </p>
	 * 				<p> OVER_LENGTH : 닉네임 길이가 긴 경우 </p>
	 * 				<p> INVALID_CHARACTER : 닉네임 문자 구성이 유효하지 않은 경우 </p>
	 * 				<p> UNKNOWN_ERROR : 회원가입과는 무관한 에러 </p>
	 *  
	 */
	public void onCheckNicknameError(BCNET_CHECK_NICKNAME_ERROR error);
	
	/**
	 * 서버로 부터 닉네임 중복체크 응답이 도달한 경우 호출되는 메시지
	 * 
	 */
	public void onCheckNicknameComplete();

	
}
