/*
 * Singleton that registers the device for push messaging after a BCNet login and reports the
 * registration ID to a backend. register() checks login and Play Services, then reads the stored
 * ID from SharedPreferences. It starts a background task only when no ID is stored or the ID was
 * stored under another app versionCode. That task gets an ID from GoogleCloudMessaging and posts
 * it, AES-encrypted with the getMeFBID() value and app ID, to one of two URLs picked by
 * isFacebookServer. The ID is saved with the current versionCode only when the server answers
 * result_code 0, so a failed upload stores nothing and the next register() tries again.
 */
package kr.co.meldator.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.meldator.gcm.exception.BCGCMNotInitializedException;
import kr.co.meldator.gcm.interfaces.BCGCMInitializer;
import kr.co.meldator.net.BCNet;
import kr.co.meldator.net.exception.BCNetNotInitializedException;
import kr.co.meldator.net.exception.BCNetNotLoginException;
import kr.co.meldator.net.interfaces.BCNetInitializer;
import kr.co.meldator.net.util.BCNetAESManager;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BCGCM {

    /**
     * Register endpoints; isFacebookServer picks which one receives the POST.
     */
    private static final String URL_GCM_REGISTER_FACEBOOK = "http://gcm.example/apps/game/gcm/register.php";
    private static final String URL_GCM_REGISTER_TANGO = "http://gcm.example/apps_tango/game/gcm/register.php";
    
    /**
     * SharedPreferences file name and keys shared by _storeRegistrationId and _getRegistrationId.
     */
    public static final String KEY_SHARED_PREFERENCE = "BCGCM";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_STORE_CODE = "storeCode";
    /**
     * Request code for the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    
    /**
     * Applied to both the connection timeout and the socket read timeout.
     */
    private static final int TIME_OUT_MILLS = 10000;

    public static final String TAG = "BCGCM";
    
    /**
     * Set by init and cleared by destroy; once an instance exists, init ignores its arguments and
     * returns it.
     */
    private static BCGCM instance;
    
    private Activity activity;
    private String senderId;
    private BCNetInitializer.BCNET_STORE store;
    private boolean isFacebookServer;

    public static BCGCM init(BCGCMInitializer initializer, boolean isFacebookServer) {
        // Double-checked creation: the outer check skips locking after init, and the inner one
        // stops two threads from both constructing.
        if (instance == null) {
            synchronized (BCGCM.class) {
                if (instance == null) {
                    instance = new BCGCM(initializer, isFacebookServer);
                }
            }
        }
        return instance;
    }

    /**
     * Throws until init() has run, and again after destroy().
     */
    public static BCGCM getInstance() throws BCGCMNotInitializedException {
        if (instance == null) {
            synchronized (BCGCM.class) {
                if (instance == null)
                    throw new BCGCMNotInitializedException();
            }
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    private BCGCM(BCGCMInitializer initializer, boolean isFacebookServer) {
        this.activity = initializer.getActivity();
        this.senderId = initializer.getSenderId();
        this.store =initializer.getStore();
        this.isFacebookServer  = isFacebookServer;
    }
    
    public void register() throws BCNetNotLoginException {
    	// A completed login is needed because the upload sends the logged-in user's getMeFBID()
    	// value.
    	if(!BCNet.getInstance().isDoneLogin()) {
    		throw new BCNetNotLoginException();
    	}
    	
        // Check device for Play Services APK.
        if (_checkPlayServices()) {
        	// 등록여부 체크하여 미등록상태일 때에만 등록
        	String regid = _getRegistrationId();
        	
        	// An empty ID means none is stored or the versionCode changed; otherwise the stored ID
        	// is kept and nothing is sent.
        	if (regid.isEmpty()) {
        		_registerInBackground();
        	}
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean _checkPlayServices() {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
                // An unrecoverable result finishes the activity; both failure branches return
                // false, so register() skips registration.
                activity.finish();
            }
            return false;
        } else
            return true;
    }

    private void _registerInBackground() {
        // Runs off the UI thread because gcm.register and the HTTP post both block.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                String regid;

                try {
                    // On IOException the task ends without storing anything, so a later register()
                    // retries.
                    regid = gcm.register(senderId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }

                try {
                    _sendRegistrationIdToBackend(regid);
                } catch (Exception e) {
                    Log.e(TAG, "BCGCM@AsyncTask/doInBackground() at _sendRegistrationIdToBackend() : Exception");
                    e.printStackTrace();
                }
                return null;
            }

        }.execute(null, null, null);
    }

    private void _sendRegistrationIdToBackend(final String regid) throws BCNetNotInitializedException, BCNetNotLoginException, ClientProtocolException, IOException {
        HttpClient http = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(http.getParams(), TIME_OUT_MILLS);
        HttpConnectionParams.setSoTimeout(http.getParams(), TIME_OUT_MILLS);
        HttpPost post = new HttpPost(isFacebookServer ? URL_GCM_REGISTER_FACEBOOK : URL_GCM_REGISTER_TANGO);

        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        
        // Each form value is AES-encrypted separately by BCNetAESManager before form encoding.
        nameValuePair.add(new BasicNameValuePair("FBID", BCNetAESManager.encrypt(BCNet.getInstance().getMeFBID())));
        nameValuePair.add(new BasicNameValuePair("APPID", BCNetAESManager.encrypt(BCNetUtil.getAppIdForAndroid(activity))));
        nameValuePair.add(new BasicNameValuePair("REGID", BCNetAESManager.encrypt(regid)));

        UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8);
        post.setEntity(entityRequest);

        ResponseHandler<Integer> handler = new ResponseHandler<Integer>() {
            /**
             * Stores the registration ID when the server answers with result_code 0 and logs the
             * response otherwise. Always returns null.
             */
            public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                // The whole body is read as text and parsed as a JSON object with an integer
                // result_code.
                String reponseMsg = EntityUtils.toString(response.getEntity()).trim();
                try {
                    JSONObject json = new JSONObject(reponseMsg);
                    switch (json.getInt("result_code")) {
                        case 0:
                            // Any other code or an unparsable body leaves the prefs unchanged, so
                            // the next register() uploads again.
                            _storeRegistrationId(regid);
                            break;

                        default:
                            Log.e(TAG, "response msg = " + reponseMsg);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "response msg = " + reponseMsg);
                    e.printStackTrace();
                }

                return null;
            }
        };

        try {
            http.execute(post, handler);
        } finally {
            // Shutting down in finally frees the client's connections even when execute throws.
            http.getConnectionManager().shutdown();
        }
    }

    /**
     * Stores the registration ID, the app versionCode and the store code in the application's {@code SharedPreferences}.
     * 
     * @param regId
     *        registration ID
     */
    private void _storeRegistrationId(String regId) {
        // Runs on the background thread from the response handler; commit() writes all three keys
        // together and blocks until they are saved.
        final SharedPreferences prefs = activity.getSharedPreferences(KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        int appVersion = _getAppVersion();
        prefs.edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, appVersion)
                .putInt(PROPERTY_STORE_CODE, store.ordinal())
                .commit();
    }

    /**
     * Gets the registration ID for application on GCM service. If result is empty, the app needs to register.
     * <p>
     * If result is not empty, the registration ID is returned.
     */
    private String _getRegistrationId() {
        final SharedPreferences prefs = activity.getSharedPreferences(KEY_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // The MIN_VALUE default makes a missing version count as a version change.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = _getAppVersion();

        // The store code is saved on every lookup, even when no registration exists yet.
        prefs.edit().putInt(PROPERTY_STORE_CODE, store.ordinal()).commit();
        
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int _getAppVersion() {
        try {
            // Flag 0 asks only for basic package info, which already includes versionCode.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
