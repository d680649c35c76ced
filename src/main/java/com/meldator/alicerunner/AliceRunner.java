/*
 * Hosts the game as a Cocos2d-x activity backed by the native "game" library, and wires in banner
 * ads, in-app billing, social login and push registration. onCreate first extracts the bundled
 * data files and then runs the base activity's setup. onCreateView supplies the GL view and sets
 * up the native message receiver, social login and the billing manager; push registration starts
 * only once login completes. A banner ad sits over the game view and starts hidden. The public
 * methods that take a JSONObject either delegate to the billing manager or launch outside
 * activities, and purchase results come back through onActivityResult.
 */
package com.meldator.alicerunner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meldator.alicerunner.inapp.RLIMPlayStore;
import com.meldator.alicerunner.inapp.RLInappManager;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.co.meldator.gcm.BCGCM;
import kr.co.meldator.gcm.interfaces.BCGCMInitializer;
import kr.co.meldator.net.BCNetNDK;
import kr.co.meldator.net.BCNetSocialPlatform;
import kr.co.meldator.net.exception.BCNetNotLoginException;
import kr.co.meldator.net.interfaces.BCNetInitializer;
import kr.co.meldator.net.interfaces.BCNetLoginCompleteListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AliceRunner extends Cocos2dxActivity implements BCNetInitializer, BCGCMInitializer
{
	/**
	 * Created in onCreateView; start, stop and purchase delegate to it, and onActivityResult casts
	 * it to RLIMPlayStore, so it must stay that concrete type.
	 */
	private RLInappManager inappManager;
    
	static {
		// Runs when the class is initialized, so the native library is loaded before any activity
		// callback can reach native code.
		System.loadLibrary("game");
	}
    // Unpacks the bundled "zdata" asset archive into the app's data directory, skipping files that already exist
    private void SmartDataRestoreForYou() {
    		final int BUFFER = 2048;
    		String slash = "/";
    		String dataFolder = "data";
    		String zipName = "zdata";
    		String packageName = getPackageName();
    		final AssetManager assets = getAssets();
    		
    		// The path has the form "/data/data/<package>/", and each entry name is appended to it
    		// unchanged.
    		String targetDir = slash + dataFolder + slash + dataFolder + slash + packageName + slash;
    		
    		
    		try {
    			final InputStream inputStream = assets.open(zipName);
    			final ZipInputStream zis = new ZipInputStream(inputStream);
    			
    			ZipEntry entry;
    			while ((entry = zis.getNextEntry()) != null) {
    				File file = new File(targetDir + entry.getName());
                
    				// Files and directories that already exist are left as they are, so a second
    				// launch writes only entries that are still absent.
    				if (!file.exists()) {
    					if (entry.isDirectory()) {
    						if (!file.exists()) {
    							file.mkdirs();
    						}
    					} else {
    						// 버퍼 데이터 설정
    						byte[] data = new byte[BUFFER];
                        
    						// 파일 쓰기 스트림 생성
    						FileOutputStream fos = new FileOutputStream(file);
                        
    						// BufferedOutputStream에 파일 스트림 설정
    						BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
    						int count;
    						// zis.read returns -1 at the end of the current entry rather than the
    						// whole archive, so this loop copies exactly one file.
    						while ((count = zis.read(data, 0, BUFFER)) != -1) {
    							dest.write(data, 0, count);
    						}
    						dest.flush();
    						// Closing dest also closes fos, but zis stays open for the next entry.
    						dest.close();
    					}
    				}
    			}
    			zis.close();
    		} catch (Exception e) {
    			// Any failure, such as a missing asset or an I/O error, is only printed; startup
    			// continues with whatever was extracted so far.
    			e.printStackTrace();
    		}
    }
    
    public String getSenderId()
    {
    	return "YOUR_GCM_SENDER_ID";
    }

	/**
	 * Hands this activity to the net library as its host Activity.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public BCNetInitializer.BCNET_STORE getStore() {
		return BCNetInitializer.BCNET_STORE.GOOGLE_PLAY;
	}

	/**
	 * Its visibility is toggled by showAd and hideAd; the ad inside it is loaded while it is
	 * hidden.
	 */
	public RelativeLayout adView_layout; 
	public AdView adView;
	/**
	 * Pixel size of the default display, filled in by onCreate.
	 */
	public int deviceWidth, deviceHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// unzip data
		SmartDataRestoreForYou();
		super.onCreate(savedInstanceState);
		   
		// Create Ad view.
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    	
		deviceWidth = metrics.widthPixels;
		deviceHeight = metrics.heightPixels;
		    	
		int marginTop; 
		int marginLeft;
			
		// Both values scale from a 1280x720 reference, multiplying before dividing. For a
		// 1920x1080 screen, adAreaWidth = 1920*950/1280 = 1425 and marginTop = 1080*535/720 = 802;
		// for an 800x480 screen they are 593 and 356.
		int adAreaWidth = deviceWidth * 950/1280;
		marginTop = deviceHeight*535/720;
		    	
		// With 593 the smaller BANNER size is used; with 1425 it is IAB_BANNER.
		if(adAreaWidth <= 728) {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_BANNER_UNIT_ID");
		    marginLeft = (deviceWidth - 320)/2;
		} else {
			adView = new AdView(this, AdSize.IAB_BANNER, "YOUR_ADMOB_IAB_BANNER_UNIT_ID");
		    marginLeft = (deviceWidth - 728)/2;
		}
		    	
		    	
		adView_layout = new RelativeLayout(this);
		    	
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
		    	RelativeLayout.LayoutParams.WRAP_CONTENT, 
		    	RelativeLayout.LayoutParams.WRAP_CONTENT );
		// The banner is centred horizontally by this rule and placed vertically by topMargin.
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.topMargin = marginTop;
		adView_layout.addView(adView, rlp);
		    	
		adView.loadAd(new AdRequest());
		adView_layout.setVisibility(View.INVISIBLE);
		    	
		FrameLayout vp = (FrameLayout)(this.getWindow().getDecorView().findViewById(android.R.id.content));
		// Adding the layout to the window's content frame places it on top of the game view that
		// the base activity set as content.
		vp.addView(adView_layout);
	}
	
	public Cocos2dxGLSurfaceView onCreateView() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Registers this activity as the receiver of messages sent from native code through the
        // helper.
        AndroidNDKHelper.SetNDKReciever(this);
        
        BCNetSocialPlatform platform = BCNetSocialPlatform.Factory.createTangoMobile(this,  "AliceRunner", "YOUR_TANGO_APP_ID", false);
        
        BCNetNDK.init(this, platform, new BCNetLoginCompleteListener() {
			@Override
			public void onLoginComplete() throws BCNetNotLoginException {
				// Push registration is started only from the login callback, so it never runs
				// before social login completes.
				BCGCM.init(AliceRunner.this, false).register(); 
			}
		});
        
        inappManager = new RLIMPlayStore(this);
        
    	// AliceRunner should create stencil buffer
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// Requests RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
    	// buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	glSurfaceView.setBackgroundColor(0);
    	// Makes the hardware volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	return glSurfaceView;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only the in-app purchase request code is handled; results for any other request code are
    	// ignored here.
    	switch(requestCode) {
    	// in-app purchase result
    	case RLIMPlayStore.INAPP_REQUEST_CODE :
    		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    		
    		// Only RESULT_OK forwards the parsed purchase JSON; any other result code does
    		// nothing.
    		if (resultCode == RESULT_OK) {
    			try {
    				JSONObject jo = new JSONObject(purchaseData);
    				
    				((RLIMPlayStore)inappManager).onPurchaseComplete(jo);
    				
    			} catch (JSONException e) {
    				e.printStackTrace();
    				
    				// Purchase data that does not parse as JSON is reported to the billing manager
    				// as error -1.
    				inappManager.onPurchaseError(-1);
    			}
    		} 
    		break;
    	}
       
    }
    

    public void start(JSONObject jo) {
    	inappManager.start(jo);
    }
    
	public void stop(JSONObject jo) {
		inappManager.stop(jo);
	}
	
	public void purchase(JSONObject jo) {
		inappManager.purchase(jo);
	}
    
    public void isTangoInstalled(JSONObject jo) {
    	// Sends the answer back to native code as {"isTangoInstalled": true|false} under the
    	// selector name "SampleSelectorWithData"; if put fails, an empty object is sent.
    	boolean isTangoInstalled = BCNetNDK.getInstance().isSocialPlatformInstalled(); 
    	
    	
    	JSONObject result = new JSONObject();
    	try {
    		result.put("isTangoInstalled", isTangoInstalled);
    	} catch (Exception ee) {
    		
    	}
    	AndroidNDKHelper.SendMessageWithParameters("SampleSelectorWithData", result);
    }
    
    public void showAd(JSONObject jo) {
    	// Posted to the UI thread because views may only be changed there, and these calls can
    	// arrive from another thread.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			adView_layout.setVisibility(View.VISIBLE);
    		}
    	});
    }
    public void hideAd(JSONObject jo) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			adView_layout.setVisibility(View.INVISIBLE);
    		}
    	});
    }

    public void sendEmail(JSONObject jo) {
		Intent i = new Intent(Intent.ACTION_SEND);  
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setType("text/email");
		// Subject is the app name in square brackets, with an empty body.
		i.putExtra(Intent.EXTRA_SUBJECT, "[" + getResources().getString(R.string.app_name) + "]");  
		i.putExtra(Intent.EXTRA_TEXT   , "");  
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});  
        
		startActivity(i); 
    }
    public void connectPlayStore(JSONObject jo) {
    	String appName;
    	try {
    		// "link" holds a package id; if the key is missing, a fixed package id is used
    		// instead.
    		appName = jo.getString("link");
		} catch (JSONException e) {
			e.printStackTrace();
			appName = "com.meldator.runtheland";
		}
    	
    	try {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
    	} catch (ActivityNotFoundException anfe) {
    		// Used when no installed app handles the market scheme, so the listing opens in a
    		// browser.
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
    	}
    }
    
    public void connectFB(JSONObject jo) {
    	try {
    		// If the package lookup throws because the app is not installed, the catch opens the
    		// web page instead of the app's profile link.
    		getPackageManager().getPackageInfo("com.facebook.katana", 0);
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000")));
    	} catch (Exception e) {
    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleGameStudio")));
    	}
    }
}
