package kr.co.meldator.net.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 로그인 과정의 진행상황에 따른 이벤트를 수신
 * 
 */
public interface BCNetLoginListener {
	
	/**
	 * Errors passed to onLoginError; the FACEBOOK_ and MELDATOR_ values tell which of the two
	 * login stages failed, while SERVER_CHECKING and NETWORK_DISCONNECTED are not credential
	 * failures.
	 */
	public enum BCNET_LOGIN_ERROR {
		FACEBOOK_LOGIN_FAILED, MELDATOR_LOGIN_FAILED, SERVER_CHECKING, NETWORK_DISCONNECTED
	}

	/**
	 * Stages reported through onLoginProgress: three Facebook steps (auth, user, friends) and one
	 * step fetching the server's user record.
	 */
	public enum BCNET_LOGIN_PROGRESS {
		FACEBOOK_AUTH, FACEBOOK_USER, FACEBOOK_FRIEND, MELDATOR_USER
	}
	/**
	 * 서버에 로그인에 성공한 경우 호출
	 * 
	 * @param user
	 *            페이스북 사용자 정보 및 서버가 관리하는 유저 정보
	 * @param friends
	 *            페이스북 친구 정보
	 * @param extra
	 *            신규 가입 및 신규 Client 설치시 서버로부터 전달된 추가 정보 존재
	 */
	public void onLoginComplete(JSONObject user, JSONArray friends,
			JSONObject extra);
	
	/**
	 * 가입되어 있지 않거나, 디바이스의 변경이 등의 이유로 재가입이  필요할 때 호출
	 * 
	 * @param fbid 	사용자 ID
	 * @param fbname  사용자 이름
	 * 
	 */
	public void onRequireRegister(String fbid, String fbname);

	/**
	 * 로그인중 에러 발생
	 * 
	 * @param e
	 *            <p>
	 *            <b>FACEBOOK_LOGIN_FAILED</b> : 페이스북 로그인 실패  </p>
	 *            <p>
	 *            <b>MELDATOR_LOGIN_FAILED</b> : 서버 로그인 실패 </p>
	 *            <p>
	 *            <b>SERVER_CHECKING</b> : 현재 서버 점검 상태 </p>
	 *            <p>
	 *            <b>NETWORK_DISCONNECTED</b> : 네트워크 연결 안됨 </p>
	 */
	public void onLoginError(BCNET_LOGIN_ERROR e);

	/**
	 * 로그인 진행 상태
	 * 
	 * @param progress 
	 * 			  <p>
	 *            <b>FACEBOOK_AUTH</b> : 페이스북 로그인 시도 중</p>
	 *            <p>
	 *            <b>FACEBOOK_USER</b> : 페이스북 유저 정보 받아오는 중</p>
	 *            <p>
	 *            <b>FACEBOOK_FRIEND</b> : 페이스북 친구 목록 받아오는 중</p>
	 *            <p>
	 *            <b>MELDATOR_USER</b> : 서버 유저 정보 받아오는 중</p>
	 */
	public void onLoginProgress(BCNET_LOGIN_PROGRESS progress);


}
