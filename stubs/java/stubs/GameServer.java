// Stand-in for the game's servers (not part of this project): the MeldatorNet pages of both sites
// (https://server.example/apps_tango/meldator/ and https://game-server.example/apps/meldator/, over
// HTTPS only), the server time, the GCM register pages and profile pictures. It listens on
// 127.0.0.1 ports 80 and 443 (the key store stubs/server.p12); stubs/hosts points the host names
// here. Form fields come
// AES-encrypted as BCNetAESManager writes them; every answer is computed from the request and the
// state kept here, per site and app: users, receipts, GCM registrations, version codes.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
	private static final byte[] AES_KEY = "MeldatorNet-2013".getBytes(StandardCharsets.UTF_8);
	private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
	private static final int NICKNAME_MIN = 2;
	private static final int NICKNAME_MAX = 12;

	private static GameServer instance;

	/** site/APPID -> FBID -> user */
	private final Map<String, Map<String, JSONObject>> users = new HashMap<String, Map<String, JSONObject>>();
	private final Set<String> receipts = new HashSet<String>();
	/** site/APPID/FBID -> REGID */
	private final Map<String, String> gcmRegistrations = new HashMap<String, String>();
	/** APPID -> {latest, minimum} version code */
	private final Map<String, int[]> versions = new HashMap<String, int[]>();

	/** Starts the server once; later calls return the running one. */
	public static synchronized GameServer start() throws IOException, GeneralSecurityException {
		if (instance == null) {
			GameServer server = new GameServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer each : new HttpServer[] { http, https }) {
				each.createContext("/", server);
				each.setExecutor(Executors.newCachedThreadPool());
				each.start();
			}
			instance = server;
		}
		return instance;
	}

	public synchronized void reset() {
		users.clear();
		receipts.clear();
		gcmRegistrations.clear();
		versions.clear();
	}

	public synchronized void setVersions(String appId, int latest, int minimum) {
		versions.put(appId, new int[] { latest, minimum });
	}

	/** site is "apps_tango" (Tango) or "apps" (Facebook) */
	public synchronized String getGcmRegistration(String site, String appId, String fbid) {
		return gcmRegistrations.get(site + "/" + appId + "/" + fbid);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!path.endsWith(".php")) {
				reply(exchange, "image/png", picture(exchange.getRequestURI().getRawQuery(), path.hashCode()));
				return;
			}
			Map<String, String> form = form(exchange.getRequestBody());
			String[] parts = path.substring(1).split("/");
			String answer;
			synchronized (this) {
				if (path.equals("/get_unix_time.php")) {
					answer = String.valueOf(System.currentTimeMillis() / 1000);
				} else if (parts.length == 4 && parts[1].equals("game") && parts[2].equals("gcm")) {
					answer = gcmRegister(parts[0], form).toString();
				} else if (parts.length == 3 && parts[1].equals("meldator") && exchange instanceof HttpsExchange) {
					answer = meldator(parts[0], parts[2], form).toString();
				} else {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
			}
			reply(exchange, "text/html; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | GeneralSecurityException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private JSONObject meldator(String site, String page, Map<String, String> form) throws JSONException {
		Map<String, JSONObject> appUsers = users.get(site + "/" + form.get("APPID"));
		if (appUsers == null) {
			appUsers = new HashMap<String, JSONObject>();
			users.put(site + "/" + form.get("APPID"), appUsers);
		}
		JSONObject user = form.get("FBID") == null ? null : appUsers.get(form.get("FBID"));
		JSONObject answer = new JSONObject();
		switch (page) {
		case "check_valid_user.php": {
			JSONArray friendIds = new JSONArray(form.get("allFriendFBIDs"));
			JSONArray valid = new JSONArray();
			for (int i = 0; i < friendIds.length(); i++) {
				if (appUsers.containsKey(friendIds.getString(i))) {
					valid.put(friendIds.getString(i));
				}
			}
			return answer.put("result_code", 0).put("friendFBIDs", valid);
		}
		case "login.php": {
			if (user == null) {
				return answer.put("result_code", 1);
			}
			copyProfile(form, user);
			user.put("LASTLOGIN", datetime(new Date())).put("LOGINCNT", user.getInt("LOGINCNT") + 1);
			JSONArray friendIds = new JSONArray(form.get("friendFBIDs"));
			JSONArray friends = new JSONArray();
			JSONArray appFriends = new JSONArray();
			for (int i = 0; i < friendIds.length(); i++) {
				JSONObject friend = appUsers.get(friendIds.getString(i));
				if (friend != null) {
					friends.put(account(friend));
					appFriends.put(new JSONObject().put("FBID", friend.get("FBID")).put("NICKNAME", friend.opt("NICKNAME")));
				}
			}
			JSONObject app = new JSONObject()
					.put("me", new JSONObject().put("FBID", user.get("FBID")).put("NICKNAME", user.opt("NICKNAME")).put("data", user.get("data")))
					.put("friends", appFriends)
					.put("metadata", new JSONObject().put("isFirstLogin", user.getInt("LOGINCNT") == 1));
			return answer.put("result_code", 0)
					.put("meldator", new JSONObject().put("me", account(user)).put("friends", friends))
					.put("app", app);
		}
		case "check_nickname.php": {
			int invalidCode = invalidNickname(form.get("NICKNAME"));
			if (invalidCode != 0) {
				return answer.put("result_code", 2).put("invalid_code", invalidCode);
			}
			return answer.put("result_code", nicknameOwner(appUsers, form.get("NICKNAME")) == null ? 0 : 1);
		}
		case "register.php": {
			String nickname = form.get("NICKNAME");
			JSONObject owner = nicknameOwner(appUsers, nickname);
			if (form.get("FBID") == null || (nickname != null && (invalidNickname(nickname) != 0 || (owner != null && owner != user)))) {
				return answer.put("result_code", 1);
			}
			if (user == null) {
				user = new JSONObject().put("FBID", form.get("FBID")).put("REGTIME", datetime(new Date()))
						.put("LASTLOGIN", datetime(new Date())).put("LOGINCNT", 0);
				appUsers.put(form.get("FBID"), user);
			}
			copyProfile(form, user);
			user.put("NICKNAME", nickname).put("data", form.get("data") == null ? new JSONArray() : new JSONArray(form.get("data")));
			return answer.put("result_code", 0);
		}
		case "data.php": {
			if (user == null) {
				return answer.put("result_code", 1);
			}
			JSONObject stored = new JSONObject().put("request", form.get("request")).put("stored", user.get("data"));
			if (form.get("data") != null) {
				user.put("data", new JSONArray(form.get("data")));
			}
			return answer.put("result_code", 0).put("data", new JSONArray().put(stored));
		}
		case "payment.php": {
			if (!receipts.add(site + "/" + form.get("STORE") + "/" + form.get("RECEIPT"))) {
				return answer.put("result_code", 1);
			}
			JSONObject granted = new JSONObject().put("ITEMID", Integer.parseInt(form.get("ITEMID"))).put("COUNT", 1).put("RECEIPT", form.get("RECEIPT"));
			return answer.put("result_code", 0).put("data", new JSONArray().put(granted));
		}
		case "check_version.php": {
			int[] known = versions.get(form.get("APPID"));
			if (known == null) {
				return answer.put("result_code", 3);
			}
			int vercode = Integer.parseInt(form.get("VERCODE"));
			return answer.put("result_code", vercode >= known[0] ? 0 : vercode < known[1] ? 1 : 2);
		}
		default:
			return answer.put("result_code", -1);
		}
	}

	private JSONObject gcmRegister(String site, Map<String, String> form) throws JSONException {
		if (form.get("FBID") == null || form.get("APPID") == null || form.get("REGID") == null) {
			return new JSONObject().put("result_code", 1);
		}
		gcmRegistrations.put(site + "/" + form.get("APPID") + "/" + form.get("FBID"), form.get("REGID"));
		return new JSONObject().put("result_code", 0);
	}

	private static void copyProfile(Map<String, String> form, JSONObject user) throws JSONException {
		String birth = form.get("BIRTH") == null ? "" : form.get("BIRTH").replaceAll("[^0-9]", "");
		user.put("FBNAME", form.get("FBNAME")).put("GENDER", form.get("GENDER")).put("LOCALE", form.get("LOCALE"))
				.put("BIRTH", birth.length() == 8 ? birth.substring(0, 4) + "-" + birth.substring(4, 6) + "-" + birth.substring(6) : "0000-00-00");
	}

	private static JSONObject account(JSONObject user) throws JSONException {
		JSONObject account = new JSONObject();
		for (String key : new String[] { "FBID", "FBNAME", "BIRTH", "GENDER", "LOCALE", "REGTIME", "LASTLOGIN", "LOGINCNT" }) {
			account.put(key, user.get(key));
		}
		return account;
	}

	private static int invalidNickname(String nickname) {
		if (nickname == null || nickname.length() < NICKNAME_MIN) {
			return 1;
		}
		if (nickname.length() > NICKNAME_MAX) {
			return 2;
		}
		for (char c : nickname.toCharArray()) {
			if (!Character.isLetterOrDigit(c)) {
				return 3;
			}
		}
		return 0;
	}

	private static JSONObject nicknameOwner(Map<String, JSONObject> appUsers, String nickname) {
		for (JSONObject user : appUsers.values()) {
			if (nickname != null && nickname.equals(user.optString("NICKNAME", null))) {
				return user;
			}
		}
		return null;
	}

	private static String datetime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
		return format.format(date);
	}

	private static Map<String, String> form(InputStream body) throws IOException, GeneralSecurityException {
		Map<String, String> form = new HashMap<String, String>();
		String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				byte[] encrypted = Base64.getDecoder().decode(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A plain PNG of one colour, taken from the path, at the asked width and height (128 by 128 if none). */
	private static byte[] picture(String query, int colour) throws IOException {
		int width = 128;
		int height = 128;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("width=")) {
				width = Integer.parseInt(pair.substring(6));
			} else if (pair.startsWith("height=")) {
				height = Integer.parseInt(pair.substring(7));
			}
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}
