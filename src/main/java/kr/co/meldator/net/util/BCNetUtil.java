package kr.co.meldator.net.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import kr.co.meldator.net.BCNet;

public class BCNetUtil {
	private static final String SERVER_TIME_ZONE = "GMT+09:00";
	/**
	 * Offset in hours; must stay equal to SERVER_TIME_ZONE.
	 */
	public static final int SERVER_TIME_OFFSET = 9;

	/**
	 * DB Datetime 자료형을 Java의 Calendar 자료형으로 적절하게 변환하기 위해 GMT+09:00 시간대를 추가로 넣어 자료형을
	 * 변환함<br>
	 * 해당 시간대는 DB 서버의 시간대가 변경되면 수정해야 함 <br>
	 * 2011-01-02 12:34:56 ==> 2011-01-02 12:34:56 GMT+09:00
	 * 
	 * @param serverTime
	 *            DB로부터 전달받은 날짜/시간 데이터
	 * @return 성공시 Calendar 자료형의 변환된 시간 정보 <br>
	 *         실패시 null
	 */
	public static Calendar convertDBDatetimeToJavaCalendar(
			final String serverTime) {
		Calendar calendar = null;
		Date date;
		try {
			calendar = new GregorianCalendar();
			// The DB string has no zone, so GMT+09:00 is appended before parsing: "2011-01-02
			// 12:34:56" becomes 03:34:56 UTC.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
					.parse(serverTime + " " + SERVER_TIME_ZONE);
			calendar.setTime(date);
		} catch (ParseException e) {
			// Unparseable text, including a null argument that concatenates to "null", yields null
			// rather than a half-set calendar.
			calendar = null;
		}

		return calendar;
	}

	/**
	 * DB Date 자료형을 Java의 Calendar 자료형으로 변환 <br>
	 * 
	 * @param serverTime
	 *            DB로부터 전달받은 날짜 데이터 (yyyy-MM-dd)
	 * @return 성공시 Calendar 자료형의 변환된 날짜 정보, 실패시 null
	 */
	public static Calendar convertDBDateToJavaCalendar(final String serverTime) {
		Calendar calendar = null;
		Date date;
		try {
			calendar = new GregorianCalendar();
			// Parsed in the device's default zone, unlike the datetime conversion, which pins
			// GMT+09:00.
			date = new SimpleDateFormat("yyyy-MM-dd").parse(serverTime);
			calendar.setTime(date);
		} catch (ParseException e) {
			calendar = null;
		}
		return calendar;
	}

	/**
	 * Java의 Calendar 자료형을 C의 tm 구조체와 의미가 동일한 문자열로 변환 <br>
	 * 2011-01-01 12:34:56 GMT+09:00 ==> "56:34:12:1:0:111:6:0:0" <br/>
	 * tm 구조체 내용:  초, 분, 시, 일, 월, 년(1900기준), 요일, 그해 몇번째 날, 썸머타임여부
	 * 
	 * @param calendar
	 *            Calendar 클래스로 보유하고 있는 시간 정보
	 * @return tm 구조체 형식에 맞추어 표현한 문자열
	 */
	public static String convertJavaCalendarTo_tm_String(final Calendar calendar) {
		// Fields are read in the calendar's own time zone, so the output depends on that zone.
		StringBuilder builder = new StringBuilder();
		
		builder.append(calendar.get(Calendar.SECOND)).append(":");// tm_second
		builder.append(calendar.get(Calendar.MINUTE)).append(":");// tm_minute
		builder.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");// tm_hour

		builder.append(calendar.get(Calendar.DATE)).append(":");// tm_day
		// Calendar.MONTH is already 0-based like tm_mon, so no adjustment is needed.
		builder.append(calendar.get(Calendar.MONTH)).append(":");// tm_month
		// tm_year counts from 1900: 2011 becomes 111.
		builder.append(calendar.get(Calendar.YEAR) - 1900).append(":");// tm_year

		// DAY_OF_WEEK runs from 1 (Sunday) to 7, while tm_wday runs from 0 to 6.
		builder.append(calendar.get(Calendar.DAY_OF_WEEK) - 1).append(":");// tm_wday
		// DAY_OF_YEAR starts at 1, while tm_yday starts at 0.
		builder.append(calendar.get(Calendar.DAY_OF_YEAR) - 1).append(":");// tm_yday
		// Any positive DST offset counts as summer time.
		builder.append(calendar.get(Calendar.DST_OFFSET)	> 0 ? 1 : 0);// tm_isdst
		return builder.toString();
	}
	
	/**
	 * 패키지 이름의 마지막 토큰을 앱 아이디로 사용
	 * @param context 컨텍스트
	 * @return 앱 아이디
	 */
		public static String getAppIdForAndroid(final Context context)	{
			String appid = new String();
			StringTokenizer packName = new StringTokenizer(context.getPackageName(), ".");
			// The last dot-separated token wins: "a.b.game" gives "game", and a name without dots
			// is returned whole.
			while(packName.hasMoreTokens())
			appid = packName.nextToken();
			return appid;
		}

	/**
	 * appVersion : Application의 버전 코드 값
	 * 
	 * @return 버전 코드, 패키지를 찾지 못하면 0
	 */
	public static int getVercodeForAndroid(final Context context) {
		final int vercode;
		try {
			vercode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version code.
			return 0;
		}
		return vercode;
	}

	/**
	 * osVersion : Android OS의 버전 값(Froyo = 8)
	 * 
	 * @param context
	 * @return SDK 버전
	 */
	public static int getOSVersionForAndroid(final Context context) {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * device : 디바이스의 이름
	 * 
	 * @param context
	 * @return 디바이스 모델명
	 */
	public static String getDeviceNameForAndroid(final Context context) {
		return Build.MODEL;
	}
	
	/**
	 * Locale
	 * 
	 * @return "언어_국가" 형식의 문자열
	 */
	
	public static String getDeviceLocale()
	{
		// Reads the locale through BCNet's Activity, for example en_US; an empty country gives
		// "en_".
		return BCNet.getInstance().getActivity().getResources().getConfiguration().locale.getLanguage() +  
				"_" + 
				BCNet.getInstance().getActivity().getResources().getConfiguration().locale.getCountry();
	}
	
	public static boolean isConnectedNetwork() {
		// Only mobile and Wi-Fi count, so any other transport reports as disconnected.
		ConnectivityManager cm = (ConnectivityManager)BCNet.getInstance().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wiFiNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// 기기에 없는 네트워크 종류는 null로 반환됨
		if( (mobileNet != null && mobileNet.isConnected()) || (wiFiNet != null && wiFiNet.isConnected())) {
			return true;
		}
		return false;
	}
}
