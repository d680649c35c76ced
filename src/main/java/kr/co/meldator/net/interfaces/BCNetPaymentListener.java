package kr.co.meldator.net.interfaces;

import org.json.JSONArray;

/**
 * 구매 요청 및 결과를 수신
 * 
 */
public interface BCNetPaymentListener {
	
	public enum BCNET_PAYMENT_ERROR
	{
		/**
		 * SUBMIT_FAILED means the store server failed; SUBMIT_BUT_NOT_HANDLED means the server
		 * took the receipt but did not handle it.
		 */
		SUBMIT_FAILED, SUBMIT_BUT_NOT_HANDLED
	}

	/**
	 * 결제 처리(결과 반환) 실패 시 호출
	 * 
	 * @param receiptId 영수증 아이디
	 * @param itemId 구매하고자 한 아이템 아이디
	 * @param error
	 *            <p><b> SUBMIT_FAILED</b> : 상점측 서버 오류 </p>
	 *            <p><b> SUBMIT_BUT_NOT_HANDLED</b> : error 코드 값에 종속 </p>
	 */
	public void onPaymentError(String receiptId, int itemId, BCNET_PAYMENT_ERROR error);

	/**
	 * 유료 아이템의 구매에 성공한 경우 호출
	 * 
	 * @param receiptId 영수증 아이디
	 * @param itemId 구매 시도한 아이템 아이디
	 * @param rewardItems 구매에 성공한 아이템이 포함된 세트 정보
	 */
	public void onPaymentComplete(String receiptId, int itemId, JSONArray rewardItems);
	
}
