package kr.co.meldator.net.interfaces;

import org.json.JSONArray;

/**
 * 서버 데이터 요청(requestData)의 결과를 수신
 * 
 */
public interface BCNetDataListener {

	public enum BCNET_DATA_ERROR {
		UNKNOWN_ERROR,
	}

	/**
	 * 서버로부터 데이터를 받은 경우 호출
	 * 
	 * @param requestID requestData()가 반환한 요청 아이디
	 * @param data 서버가 전달한 데이터, 없으면 null
	 */
	public void onReceiveDataComplete(int requestID, JSONArray data);

	/**
	 * 데이터 요청 실패 시 호출
	 * 
	 * @param requestID requestData()가 반환한 요청 아이디
	 * @param error UNKNOWN_ERROR : unknown error.
	 */
	public void onReceiveDataError(int requestID, BCNET_DATA_ERROR error);
}
