package kr.co.meldator.net.exception;

/**
 * 로그인 완료가 된 상태가 아닌 경우 통신을 호출하였을때 발생하는 예외
 * 
 */
public class BCNetNotLoginException extends Exception {

	/**
	 * Checked, unlike the uninitialized case, so callers must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

}
