/*
 * Handles forwarded push intents on the IntentService worker thread. A data message whose
 * store-code list contains the code saved in preferences is turned into a localized notification
 * that opens a named activity, plus a custom toast shown on the main thread. Every intent,
 * matching or not, releases the wake lock taken by the receiver.
 */
package com.meldator.alicerunner;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Arrays;
import java.util.Locale;

public class BCGCMService extends IntentService {
	/**
	 * The service is constructed on the main thread, so this handler posts there; the toast is
	 * built through it because onHandleIntent runs on a worker thread.
	 */
	private Handler mHandler = new Handler();

	public BCGCMService() {
		super("BCGCMService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// Only non-empty intents of the plain message type are shown; any other type is dropped.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				_sendNotification(intent.getExtras());
			}
		}
		// Sits outside the checks so the receiver's wake lock is released for every intent.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void _sendNotification(Bundle msg) {
		try {
			// storeCodes, title, msg, className, actionCode
			String strStoreCodes = msg.getString("store_codes");
			String strTitle;
			String strMsg;
			
			// Messages whose store codes don't include this device's stored code are silently
			// skipped.
			if (_checkStoreCode(strStoreCodes)) {
				// A device language of Korean selects the _kr title and message; every other
				// language uses _en.
				if (getResources().getConfiguration().locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
					strTitle = msg.getString("title_kr");
					strMsg	 = msg.getString("msg_kr");
				} else {
					strTitle = msg.getString("title_en");
					strMsg = msg.getString("msg_en");
				}
				String strClassName = msg.getString("class_name");
				// Only action code 0 shows anything; a value that isn't an integer throws
				// NumberFormatException out of this method.
				int nActionCode = Integer.parseInt(msg.getString("action_code"));
				
				switch(nActionCode) {
				case 0 :
					NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					// class_name must be a full class name; an unknown name throws
					// ClassNotFoundException, which is logged below, and nothing is shown.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Class.forName(strClassName)), PendingIntent.FLAG_IMMUTABLE);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(strTitle)
							.setContentText(strMsg)
							.setTicker(strTitle + "-" + strMsg)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(strMsg))
							.setDefaults(Notification.DEFAULT_ALL)
							.setAutoCancel(true)
			        		.setContentIntent(contentIntent);
					
					// The notification id is the action code, always 0 here, so each new message
					// replaces the previous notification.
					mNotificationManager.notify(nActionCode, mBuilder.build());
					
					
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							LinearLayout layoutBg = new LinearLayout(BCGCMService.this);
							layoutBg.setOrientation(LinearLayout.HORIZONTAL);
							layoutBg.setBackgroundColor(0xc0000000);
							layoutBg.setPadding(15, 15, 15, 15);
							
							ImageView image = new ImageView(BCGCMService.this);
							image.setImageResource(R.drawable.ic_launcher);
							image.setBackgroundColor(Color.TRANSPARENT);
							
							LinearLayout layoutText = new LinearLayout(BCGCMService.this);
							layoutText.setOrientation(LinearLayout.VERTICAL);
							layoutText.setBackgroundColor(Color.TRANSPARENT);
							layoutText.setPadding(15, 0, 0, 0);
							
			
							TextView tvTitle = new TextView(BCGCMService.this);
							tvTitle.setTextSize(16);
							tvTitle.setTypeface(null, Typeface.BOLD);
							tvTitle.setText(strTitle);
							tvTitle.setTextColor(0xfff7f5b5);
							tvTitle.setBackgroundColor(Color.TRANSPARENT);
							
							TextView tvMsg = new TextView(BCGCMService.this);
							tvMsg.setText(strMsg);
							tvMsg.setTextColor(0xc0ffffff);
							tvMsg.setBackgroundColor(Color.TRANSPARENT);
							
							
							layoutText.addView(tvTitle);
							layoutText.addView(tvMsg);
							
							layoutBg.addView(image);
							layoutBg.addView(layoutText);
							
							
							// getLayoutParams is non-null only after addView, so these adjustments
							// must follow the addView calls above.
							LinearLayout.LayoutParams layoutParamText = (LinearLayout.LayoutParams)layoutText.getLayoutParams();
							layoutParamText.width = LinearLayout.LayoutParams.WRAP_CONTENT;
							layoutParamText.height = LinearLayout.LayoutParams.WRAP_CONTENT;
							layoutText.setLayoutParams(layoutParamText);
							
							LinearLayout.LayoutParams layoutParamImage = (LinearLayout.LayoutParams)image.getLayoutParams();
							layoutParamImage.gravity = Gravity.CENTER_VERTICAL;
							image.setLayoutParams(layoutParamImage);
							
							Toast toast = new Toast(BCGCMService.this);
							toast.setView(layoutBg);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						
					});
					
					break;
				}
			}	
		} catch(ClassNotFoundException cnfe) {
			Log.e("BCGCM", "BCGCMService/_sendNotification() : ClassNotFoundException");
		}
    }
	
	private boolean _checkStoreCode(String storeCodes) {
		SharedPreferences pres = getSharedPreferences("BCGCM", Context.MODE_PRIVATE);
		// Defaults to -1 when no store code has been saved.
		int storeCode = pres.getInt("storeCode", -1);

		// Splits on runs of non-digits: "1,3" with a stored 3 gives ["1","3"] and returns true. A
		// stored -1 never matches, because the '-' is a separator.
		return Arrays.asList(storeCodes.split("\\D+")).contains(String.valueOf(storeCode));
	}
}
