package kr.co.meldator.net;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kr.co.meldator.net.exception.BCNetNotInitializedException;
import kr.co.meldator.net.exception.BCNetNotLoginException;
import kr.co.meldator.net.interfaces.BCNetCheckNicknameListener;
import kr.co.meldator.net.interfaces.BCNetCheckVersionListener;
import kr.co.meldator.net.interfaces.BCNetDataListener;
import kr.co.meldator.net.interfaces.BCNetFacebookListener;
import kr.co.meldator.net.interfaces.BCNetInitializer;
import kr.co.meldator.net.interfaces.BCNetLoginListener;
import kr.co.meldator.net.interfaces.BCNetPaymentListener;
import kr.co.meldator.net.interfaces.BCNetProfilePictureListener;
import kr.co.meldator.net.interfaces.BCNetRegisterListener;
import kr.co.meldator.net.interfaces.BCNetServerTimeListener;
import kr.co.meldator.net.util.BCNetAESManager;
import kr.co.meldator.net.util.BCNetDataPack;
import kr.co.meldator.net.util.BCNetUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [MeldatorNet] 라이브러리 객체입니다.<br>
 * 공개 메소드는 동기화되어 있지만, getServerTime()과 checkVersion()의 Listener는 Main Thread가 아닌 별도의 Thread에서 호출됩니다.
 */
public class BCNet {
	protected static volatile BCNet instance = null;

	private volatile STATE state;
	private Activity activity;
	private String appid;
	private int vercode;
	private BCNetInitializer.BCNET_OS os;
	private int osVersion;
	private BCNetInitializer.BCNET_STORE store;
	private String deviceName;

	protected BCNetSocialPlatform social;
	protected BCNetMeldator meldator;
	
	/**
	 * [MeldatorNet]을 초기화합니다.
	 * 이미 초기화된 경우 기존 객체를 반환합니다.
	 * @param init
	 * 			[BCNetInitializer] 구현 객체
	 * @param platform
	 * 		[BCNetSocialPlatform] 인터페이스 객체
	 * @see BCNetInitializer
	 * @see BCNetSocialPlatform
	 */
	public static BCNet init(BCNetInitializer init, BCNetSocialPlatform platform) {
		// If an instance exists, the arguments are ignored and the existing object is returned
		// unchanged.
		if (instance == null) {
			synchronized (BCNet.class) {
				if (instance == null) {
					instance = new BCNet(init, platform);
				}
			}
		}

		return instance;
	}
	
	/**
	 * [MeldatorNet] 라이브러리 객체를 가져옵니다.
	 * 초기화되지 않은 경우 예외가 발생합니다.
	 * 
	 * @return [MeldatorNet] 라이브러리 객체
	 * @throws BCNetNotInitializedException 초기화되지 않은 경우
	 */
	public static BCNet getInstance() throws BCNetNotInitializedException {
		// Throws after destroy() as well, until init() is called again.
		if (instance == null) {
			synchronized (BCNet.class) {
				if (instance == null)
					throw new BCNetNotInitializedException();
			}
		}

		return instance;
	}
	
	/**
	 * [MeldatorNet] 라이브러리 객체를 제거합니다.
	 */
	public static synchronized void destroy() {
		// Only clears the reference; a later init() builds a fresh instance with new arguments.
		instance = null;
	}
	
	protected BCNet(BCNetInitializer init, BCNetSocialPlatform platform) {
		// Set first so that state is never null when any method reads it.
		_setState(STATE.BEFORE_LOGIN);

		this.activity = init.getActivity();
		this.appid = BCNetUtil.getAppIdForAndroid(activity);
		this.vercode = BCNetUtil.getVercodeForAndroid(activity);
		this.os = BCNetInitializer.BCNET_OS.ANDROID;
		this.osVersion = BCNetUtil.getOSVersionForAndroid(activity);
		this.store = init.getStore();
		this.deviceName = BCNetUtil.getDeviceNameForAndroid(activity);
		this.social = platform;
		// Requires a non-null platform, because its URL provider is used here.
		meldator = new BCNetMeldator(social.getURLProvider());
	}
	
	/**
	 * [BCNet]에 의해 관리되는 Activity를 가져옵니다.
	 * @return Activity
	 */
	public final Activity getActivity() {
		return activity;
	}
	
	/**
	 * 앱별 고유 아이디를 가져옵니다.
	 * @return 앱별 고유 아이디
	 */
	public final String getAPPID() {
		return appid;
	}

	/**
	 * 앱의 VERCODE를 가져옵니다.
	 * @return 앱의 vercode
	 */
	public final int getVERCODE() {
		return vercode;
	}
	
	/**
	 * [MeldatorNet]이 구동되는 단말의 OS를 가져옵니다.
	 * @return 구동되는 단말의 OS
	 * @see BCNetInitializer.BCNET_OS
	 */
	public final BCNetInitializer.BCNET_OS getOS() {
		return os;
	}
	
	/**
	 * [MeldatorNet]이 구동되는 단말의 OS Version을 가져옵니다.
	 * @return 구동되는 단말의 OS Version
	 */
	public final int getOSVersion() {
		return osVersion;
	}
	
	/**
	 * [MeldatorNet]가 동작하는 OS의 앱스토어를 가져옵니다.
	 * @return [MeldatorNet]가 동작하는 OS의 앱스토어
	 * @see BCNetInitializer.BCNET_STORE
	 */
	public final BCNetInitializer.BCNET_STORE getStore() {
		return store;
	}
	
	/**
	 * [MeldatorNet]이 동작하는 단말기의 DeviceName을 가져옵니다.
	 * @return [MeldatorNet]이 동작하는 단말기의 DeviceName
	 */
	public final String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * [로그인]이 완료된 상태인지 여부를 가져옵니다.
	 * [로그인]이 완료된 상태인 <code>true</code>, 이외의 경우 <code>false</code>
	 * 
	 * @return [로그인] 완료 여부
	 */
	public final synchronized boolean isDoneLogin() {
		return state.isDoneLogin();
	}
	
	/**
	 * 최초로 Facebook을 사용하는 상태인지 여부를 반환합니다.
	 * 
	 * @return 최초로 Facebook을 사용하는 상태인지 여부
	 */
	public final synchronized boolean isFirstFacebookLogin() {
		return social.isFirstLogin();
	}	
	
	/**
	 * Facebook 모바일 앱이 설치되었는지의 여부를 반환합니다.
	 * @return Facebook 모바일 앱 상태
	 */
	public final synchronized boolean isSocialPlatformInstalled() {
		return social.isPlatformInstalled();
	}
	
	/**
	 * [로그인]을 요청합니다.
	 * [로그인] 상태 변화로 인하여 BCNetLoginListener.onLoginProgress()가 호출되며,
	 * [로그인] 성공시 BCNetLoginListener.onLoginComplete(), 실패시 BCNetLoginListener.onLoginError()이 호출됩니다.
	 * 
	 * @param listener
	 * 			[로그인] 작업 상태 변화 및 결과 수신
	 * @see BCNetLoginListener
	 * @return [로그인] 수행 가능 여부
	 */
	public synchronized boolean login(BCNetLoginListener listener) {
		// Login starts only from BEFORE_LOGIN. While IN_LOGIN or IDLE this returns false and the
		// listener is not called.
		boolean startable = false;
		if (_getState().isBeforeLogin() == true) {

			if (BCNetUtil.isConnectedNetwork() == true) {
				new BCNetLoginHelper(listener)._startLogin();
				startable = true;
			} else {
				// Reported synchronously on the caller's thread, and false is returned.
				listener.onLoginError(BCNetLoginListener.BCNET_LOGIN_ERROR.NETWORK_DISCONNECTED);
			}
			
		}

		return startable;
	}

	/**
	 * 등록하려는 닉네임의 사용 가능 여부를 확인합니다.<br>
	 * 결과는 BCNetCheckNicknameListener.onCheckNickname()로 전달됩니다.
	 * @param listener
	 * 			닉네임 확인 작업에 대한 BCNetCheckNicknameListener.onCheckNickname()를 수신
	 * @param nickname
	 * 			확인하려는 닉네임
	 */
	public final synchronized void checkNickname(
			BCNetCheckNicknameListener listener, String nickname) {
		meldator.checkNickname(listener, nickname);
	}

	/**
	 * 계정 정보를 등록합니다.
	 * 
	 * @param listener
	 * 			등록 작업에 대한 결과를 수신
	 * @param nickname
	 * 			등록하려는 유저가 지정한 닉네임
	 * @param extraData
	 * 			부가적인 정보
	 */
	public final synchronized void register(BCNetRegisterListener listener,
			String nickname, BCNetDataPack extraData) {
		meldator.register(listener, nickname, extraData);
	}

	/**
	 * [MeldatorNet] 로 부터 접속을 해제합니다.
	 * Social-Platform의 접속을 해제하고, 로그인 전 상태로 되돌립니다.
	 */
	public final synchronized void disconnect() {
		// Resetting state before the platform call means login-only methods throw from here on.
		_setState(STATE.BEFORE_LOGIN);

		social.disconnect();
		// A new BCNetMeldator replaces the old one, so account data from the previous session is
		// not reused.
		meldator = new BCNetMeldator(social.getURLProvider());
	}
	
	/**
	 * [MeldatorNet] 로 부터 로그아웃합니다.
	 * Social-Platform에서 로그아웃하고, 로그인 전 상태로 되돌립니다.
	 */
	public final synchronized void logout() {
		_setState(STATE.BEFORE_LOGIN);

		social.logout();
		// Same reset as disconnect(); a new BCNetMeldator drops the previous session.
		meldator = new BCNetMeldator(social.getURLProvider());
	}
	
	/**
	 * 자신의 ID를 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * @return
	 * 			자신의 ID
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized String getMeFBID()
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		return social.getId();
	}
	
	/**
	 * 친구들의 ID를 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * @return
	 * 			친구들의 ID 목록
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized List<String> getFriendFBIDs()
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		// Copied so changes by the caller do not reach the platform's list.
		return new ArrayList<String>(social.getFriendIds());
	}
	
	/**
	 * 자신과 친구들의 ID를 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * @return
	 * 			자신과 친구들의 ID 목록
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized List<String> getMeAndFriendFBIDs()
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		
		List<String> list = new ArrayList<String>();
		// Own ID is always first, followed by the friends in platform order.
		list.add(social.getId());
		list.addAll(social.getFriendIds());
		
		return list;
	}
	
	/**
	 * 초대가능한 친구들의 목록을 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능하며, 초대가능한 친구들의 ID-Name쌍들을 반환합니다.
	 * @return
	 * 			초대가능한 친구들의 목록
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized List<BCNetSocialPlatform.BCNetFacebookIdNamePair> getInvitableFriends()
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		// Returned as given, without the copy made in getFriendFBIDs().
		return social.getInvitableFriends();
	}
	
	/**
	 * 사용자 자신의 MeldatorNet 계정을 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * 
	 * @return
	 * 			사용자 자신의 MeldatorNet 계정
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized BCNetMeldator.BCNetAccount getMeAccount()
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		return meldator.getMeAccount();
	}
	
	/**
	 * 친구(FACEBOOK 친구)의 MeldatorNet 계정을 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * 
	 * @param friendId
	 * 			친구(FACEBOOK 친구)의 ID
	 * @return
	 * 			친구(FACEBOOK 친구)의 MeldatorNet 계정
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized BCNetMeldator.BCNetAccount getAccount(String friendId)
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		return meldator.getAccount(friendId);
	}

	/**
	 * Facebook 유저의 프로필 사진을 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능하며, 결과는 listener로 전달됩니다.
	 * <br>프로필 사진의 사이즈는 96 * 96 입니다.
	 * 
	 * @param facebookId
	 * 			Facebook-ID
	 * @param listener
	 * 			프로필 사진 수신 Listener
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized void getFBProfilePicture(String facebookId,
			BCNetProfilePictureListener listener) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		social.getProfilePicture(facebookId, listener, BCNetSocialPlatform.DEFAULT_PICTURE_WIDTH, BCNetSocialPlatform.DEFAULT_PICTURE_HEIGHT);
	}

	/**
	 * Facebook 유저의 프로필 사진을 지정한 크기로 가져옵니다.
	 * [로그인]이 완료된 상태에서만 사용 가능하며, 결과는 listener로 전달됩니다.
	 * 
	 * @param facebookId
	 * 			Facebook-ID
	 * @param listener
	 * 			프로필 사진 수신 Listener
	 * @param width
	 * 			프로필 사진의 너비
	 * @param height
	 * 			프로필 사진의 높이
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 */
	public final synchronized void getFBProfilePicture(String facebookId,
			BCNetProfilePictureListener listener, short width, short height)
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		social.getProfilePicture(facebookId, listener, width, height);
	}
	
	/**
	 * MeldatorNet 서비스서버에 원하는 명령어를 전달합니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * @param listener
	 * 			서버의 응답 및 요청 처리 결과 수신 Listener
	 * @param request
	 * 			요청할 내용
	 * @param data
	 * 			데이터
	 * @return
	 * 			요청 결과 값
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 * @see BCNetDataPack
	 */
	public final synchronized int requestData(BCNetDataListener listener,
			String request, BCNetDataPack data) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		return meldator.requestData(listener, request, data);
	}
	
	/**
	 * MeldatorNet 서비스서버에 결제 처리를 요청합니다.
	 * [로그인]이 완료된 상태에서만 사용 가능합니다.
	 * @param listener
	 * 			결제 작업에 대한 결과를 수신
	 * @param receiptId
	 * 			영수증 아이디
	 * @param productId
	 * 			아이템의 아이디
	 * @throws BCNetNotLoginException
	 * 			[로그인]이 완료되지 않은 경우
	 * @see BCNetPaymentListener
	 */
	public final synchronized void handlePayment(
			BCNetPaymentListener listener, String receiptId, int productId)
			throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		meldator.handlePayment(listener, receiptId, productId);
	}

	/**
	 * Facebook 친구에게 개인 메시지를 전달합니다.
	 * @param facebookListener
	 * 			요청에 대한 Facebook 응답수신 Listener
	 * @param title
	 * 			제목
	 * @param msg
	 * 			내용
	 * @param friendId
	 * 			Friend-ID
	 */
	public final synchronized void facebookRequestToFriend(BCNetFacebookListener facebookListener, String title, String msg, String friendId) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		social.requestToFriend(facebookListener, title, msg, friendId);
	}
	
	/**
	 * Facebook 친구들에게 개인 메시지를 전달합니다.
	 * @param facebookListener
	 * 			요청에 대한 Facebook 응답수신 Listener
	 * @param title
	 * 			제목
	 * @param msg
	 * 			내용
	 * @param friendIds
	 * 			Friend-ID 목록
	 */
	public final synchronized void facebookRequestToFriends(BCNetFacebookListener facebookListener, String title, String msg, List<String> friendIds) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();

		social.requestToFriends(facebookListener, title, msg, friendIds);
	}
	
	/**
	 * MeldatorNet이 사용되는 앱의 FeedMessage를 전달합니다.
	 * @param facebookListener
	 * 			요청에 대한 Facebook 응답수신 Listener
	 * @param name
	 * 			이름
	 * @param caption
	 * 			자막
	 * @param description
	 * 			내용
	 * @param pictureUrl
	 * 			그림 URL
	 * @param to
	 * 			사용자 ID
	 * @param link
	 * 			링크 URL
	 */
	public final synchronized void facebookFeedMessage(BCNetFacebookListener facebookListener, String name, String caption, String description, String pictureUrl, String to, String link) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();
		
		social.feedMessage(facebookListener, name, caption, description, pictureUrl, to, link);
	}

	/**
	 * MeldatorNet이 사용되는 앱의 FeedMessage를 Dialog를 통해 전달합니다.
	 * @param facebookListener
	 * 			요청에 대한 Facebook 응답수신 Listener
	 * @param name
	 * 			이름
	 * @param caption
	 * 			자막
	 * @param description
	 * 			내용
	 * @param pictureUrl
	 * 			그림 URL
	 * @param to
	 * 			사용자 ID
	 * @param link
	 * 			링크 URL
	 */
	public final synchronized void facebookFeedMessageWithDialog(BCNetFacebookListener facebookListener, String name, String caption, String description, String pictureUrl, String to, String link) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();
		
		social.feedMessageWithDialog(facebookListener, name, caption, description, pictureUrl, to, link);
	}

	/**
	 * 오픈그라프(Open Graph) 액션을 발행합니다.
	 * @param listener
	 * 			요청에 대한 Facebook 응답수신 Listener
	 * @param action
	 * 			액션
	 * @param type
	 * 			오브젝트 타입
	 * @param url
	 * 			오브젝트 URL
	 */
	public final synchronized void facebookPublishOpenGraph(BCNetFacebookListener listener, String action, String type, String url) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();
		
		social.publishOpenGraph(listener, action, type, url);
	}
	
	/**
	 * 점수를 Facebook에 게시합니다.
	 * @param listener
	 * 			요청에 대한 Facebook 응답수신 Listener
	 * @param score
	 * 			점수
	 */
	public final synchronized void facebookPublishScore(BCNetFacebookListener listener, int score) throws BCNetNotLoginException {
		_checkLoginAndThrowExeption();
		
		social.publishScore(listener, score);
	}

	/**
	 * 서버의 시간(Unix time)을 가져옵니다.
	 * 결과는 별도의 Thread에서 BCNetServerTimeListener.onServerTime()으로 전달됩니다.
	 * @param listener
	 * 			서버 시간 수신 Listener
	 */
	public final synchronized void getServerTime(final BCNetServerTimeListener listener) {
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), BCNetMeldator.TIME_OUT_MILLS);
		HttpConnectionParams.setSoTimeout(http.getParams(), BCNetMeldator.TIME_OUT_MILLS);

		final HttpPost post = new HttpPost("http://server.example/get_unix_time.php");
		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>() {
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				// If the body is not an integer or the request fails, the listener is never
				// called; only a log entry is written.
				try {
					// Trimmed because Integer.parseInt rejects surrounding whitespace, e.g.
					// "123\n".
					listener.onServerTime(Integer.parseInt(EntityUtils.toString(response.getEntity()).trim()));
				} catch (Exception e) {
					Log.e("BCNet", "BCNet.getServerTime() : Exception");
					e.printStackTrace();				
				}
				
				return null;
			}
		};
		
		// Runs off the caller's thread, so the listener runs on this background thread, not the
		// main thread.
		new Thread() {
			@Override
			public void run() {
				try {
					http.execute(post, handler);
				} catch (Exception e) {
					Log.e("BCNet", "BCNet.getServerTime() : Exception");
					e.printStackTrace();
				} finally {
					http.getConnectionManager().shutdown();
				}				
			}
		}.start();
	}

	/**
	 * 서버와 앱의 버젼 체크를 합니다.
	 * <b>[로그인]이 필요하지 않습니다.</b><br>
	 * [MeldatorNet] 라이브러리가 초기화된 상태라면 사용 가능하며, 결과는 별도의 Thread에서 listener로 전달됩니다.
	 * 전달되는 AppId, VerCode는 BCNet.init()에서 초기화한 정보를 사용합니다.
	 * 
	 * @param listener
	 * 			요청에 대한 Listener
	 * @throws BCNetNotInitializedException
	 * 			초기화되지 않은 경우
	 */
	public final synchronized void checkVersion(final BCNetCheckVersionListener listener) throws BCNetNotInitializedException {
		
		final HttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), BCNetMeldator.TIME_OUT_MILLS);
		HttpConnectionParams.setSoTimeout(http.getParams(), BCNetMeldator.TIME_OUT_MILLS);

		final HttpPost post = new HttpPost(social.getURLProvider().URL_CHECK_VERSION());
		
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// getInstance() throws BCNetNotInitializedException after destroy(), even though this
		// object still exists.
		nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNet.getInstance().getAPPID())));
		nameValuePair.add(new BasicNameValuePair("VERCODE", BCNetAESManager.encrypt(BCNet.getInstance().getVERCODE())));	
		try {	
			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
			post.setEntity(entityRequest);
		} catch (UnsupportedEncodingException e) {
			Log.e("BCNet", "BCNet.checkVersion() : UnsupportedEncodingException");
			e.printStackTrace();	
			// This failure is reported on the caller's thread, unlike the results delivered from
			// the worker thread.
			listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UNKNOWN_ERROR);
			return;
		}
		
		final ResponseHandler<Integer> handler = new ResponseHandler<Integer>() {
			@Override
			public Integer handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				String body = EntityUtils.toString(response.getEntity()).trim();
				
				try {
					JSONObject json = new JSONObject(body);
					
					// Codes 0, 1 and 2 map to results. Any other code, a missing key or a non-JSON
					// body yields UNKNOWN_ERROR.
					switch(json.getInt("result_code")) {
					case 0:
						listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UPDATE_NOT_REQUIRED);
						break;
					case 1:
						listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UPDATE_REQUIRED);
						break;
					case 2:
						listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UPDATE_RECOMMENDATION);
						break;
					default:
						listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UNKNOWN_ERROR);
						break;
					}
					
				} catch (Exception e) {
					Log.e("BCNet", "BCNet.checkVersion()@ResponseHandler/handleResponse() : Exception");
					Log.e("BCNet", "response msg = " + body);
					e.printStackTrace();
					listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UNKNOWN_ERROR);
				}
				
				return null;
			}
		};
		
		// Every failure path ends in exactly one UNKNOWN_ERROR callback, so the listener always
		// receives some result.
		new Thread() {
			@Override
			public void run() {
				try {
					http.execute(post, handler);
				} catch (Exception e) {
					Log.e("BCNet", "BCNet.checkVersion() : Exception");
					e.printStackTrace();
					listener.onCheckVersion(BCNetCheckVersionListener.BCNET_CHECK_VERSION_RESULT.UNKNOWN_ERROR);
				} finally {
					http.getConnectionManager().shutdown();
				}				
			}
		}.start();
	}

	/**
	 * 앱의 Store 페이지(market://)를 엽니다.
	 * @throws BCNetNotInitializedException
	 * 			초기화되지 않은 경우
	 */
	public final synchronized void openStoreForUpdate()
			throws BCNetNotInitializedException {
		Intent goToStore = new Intent("android.intent.action.VIEW")
				.setData(Uri.parse("market://details?id="
						+ BCNet.getInstance().getActivity().getPackageName()));
		BCNet.getInstance().getActivity().startActivity(goToStore);

	}
	
	final synchronized BCNetSocialPlatform getSocialPlatform() {
		return social;
	}
	
	private final synchronized STATE _getState() {
		return state;
	}

	/**
	 * Synchronized so the login helper's callbacks, which do not run inside a BCNet method,
	 * publish state under the same lock.
	 */
	private final synchronized void _setState(STATE next) {
		state = next;
	}
	
	/**
	 * Not synchronized itself. It is reached from synchronized methods, and _getState() re-enters
	 * the same lock.
	 */
	private final void _checkLoginAndThrowExeption()
			throws BCNetNotLoginException {
		if (_getState().isDoneLogin() == false) {
			throw new BCNetNotLoginException();
		}
	}
	
	/**
	 * Inner class, so state changes act on the owning BCNet. It is handed to the platform and to
	 * BCNetMeldator, which report progress and results back through it.
	 */
	class BCNetLoginHelper {
		private BCNetLoginListener listener;
		
		private BCNetLoginHelper(BCNetLoginListener listener) {
			this.listener = listener;
		}

		private void _startLogin() {
			// IN_LOGIN makes a second login() call return false until this attempt completes or
			// fails.
			_setState(STATE.IN_LOGIN);
			
			// If the platform session already exists, platform login is skipped and its stored
			// friend IDs go straight to the MeldatorNet login.
			if (social.isAlreadyLogin()) {
				meldator.login(this, social.getFriendIds());
			} else {
				social.login(this);
			}
		}

		void onFacebookLoginComplete(List<String> friendIds) {
			meldator.login(this, friendIds);
		}

		void onMeldatorLoginComplete(JSONObject me, JSONArray friends, JSONObject serviceData) {
			// Only this transition enables the methods that require login.
			_setState(STATE.IDLE);
			listener.onLoginComplete(me, friends, serviceData);
		}
		
		void onProgress(BCNetLoginListener.BCNET_LOGIN_PROGRESS progress) {
			listener.onLoginProgress(progress);
		}

		void onError(BCNetLoginListener.BCNET_LOGIN_ERROR err) {
			// Returning to BEFORE_LOGIN lets the caller retry login().
			_setState(STATE.BEFORE_LOGIN);
			listener.onLoginError(err);
		}

		void onRequireRegister() {
			// Also returns to BEFORE_LOGIN, so after register() the caller must call login()
			// again.
			_setState(STATE.BEFORE_LOGIN);
			listener.onRequireRegister(social.getId(), social.getName());
		}
	}
	
	/**
	 * The flow is BEFORE_LOGIN, then IN_LOGIN, then IDLE. Errors, register-required results,
	 * logout() and disconnect() all return to BEFORE_LOGIN.
	 */
	private enum STATE {
		BEFORE_LOGIN, IN_LOGIN, IDLE;
		
		synchronized boolean isBeforeLogin() {
			return this == BEFORE_LOGIN;
		}
		
		synchronized boolean inLogin() {
			return this == IN_LOGIN;
		}
		
		synchronized boolean isDoneLogin() {
			return this == IDLE;
		}
	}
}
