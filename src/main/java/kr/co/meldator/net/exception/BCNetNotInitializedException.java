package kr.co.meldator.net.exception;

/**
 * 통신 라이브러리 초기화 되지 않는 상태에서 통신을 호출할 경우 발생하는 예외
 * 
 */
public class BCNetNotInitializedException extends RuntimeException {

	/**
	 * Unchecked, so calls made before initialization need not declare it.
	 */
	private static final long serialVersionUID = 1L;

}
