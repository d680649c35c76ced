package kr.co.meldator.net.interfaces;

/**
 * 
 * 서버 시간을 리턴할 때 사용
 * 
 */
public interface BCNetServerTimeListener {

	/**
	 * 서버 시간 요청 결과를 처리하는 메소드
	 * 
	 * @param serverTime
	 *            서버로부터 전달받은 시간 값
	 */
	public void onServerTime(int serverTime);

}
