package kr.co.meldator.net.interfaces;

import kr.co.meldator.net.exception.BCNetNotLoginException;

/**
 * 페이스북 로그인 과정을 거치지 않고 구매 등의 통신을 호출할 경우 자동으로 로그인을 시도하는 과정에서 로그인이 완료된 후 통신 대기중인 작업들이 수행
 * 
 */
public interface BCNetLoginCompleteListener {
	
	/**
	 * 서버에 로그인 성공 후 구매 등의 다른 통신의 대기(Queueing) 작업들을 수행할 메소드
	 * 
	 * @throws BCNetNotLoginException
	 */
	public void onLoginComplete() throws BCNetNotLoginException;

}
