/*
 * Hosts the Cocos2d-x script game and lays a GBA emulator view and an AdMob banner over its
 * content frame, with interstitial ads shown on request. onCreate builds the emulator first, then
 * the ads, and hides the banner; the emulator view is created only if the native emulator
 * initializes. Script calls arrive through JSCall, are posted to the UI thread and drive the
 * emulator; results go back to the script on the GL thread through JSCall callbacks or callJS. The
 * isGameRunning flag is shared by the focus, option and pause paths and decides whether each of
 * them ends with the emulator resumed. The static instance is set in onCreate, so nothing reached
 * through JSCall works before that.
 */
package com.calbetec;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.billing.GameBilling;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.teradev.firered.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@SuppressLint("SdCardPath")
public class GameActivity extends Cocos2dxActivity{
	
	public static final String TAG_GAME = "GBA";
	// AdMob test device id
	private static final String TEST_DEVICE_HASH = "YOUR_TEST_DEVICE_ID";
	/**
	 * Set in onCreate; JSCall and ThreadEmulator reach the activity only through this field.
	 */
	public static GameActivity instance;
	/**
	 * Scaling modes that resizeScreen cycles through; with one entry the index wraps to 0 on every
	 * call, so mode 4 is reapplied each time.
	 */
	private final static int[] SCREEN_SCALE_SIZE = new int[]{4};
	private int emulatorSize = 0;
	private Emulator emulator;
	private EmulatorView emulatorView;
	/**
	 * Created and started at most once, after a successful emulator initialize.
	 */
	private Thread emuThread = null;
	private AdView mAdView;
	private InterstitialAd mInterstitial;
	/**
	 * Visibility the script last asked for; the banner listener reapplies it when a load finishes,
	 * so a late load cannot show a banner the script hid.
	 */
	private boolean isBannerShow;
	/**
	 * True while an interstitial request is outstanding.
	 */
	private boolean isPageLoading;
	// True while a loaded game is shown and not paused by JS: the only state the emulator resumes in.
	private boolean isGameRunning;
	
	static {
		// Loaded when the class loads, so the script engine's native code exists before onCreate.
		System.loadLibrary("cocos2djs");
	}
	
	//=== CREATE ACTIVITY
	@Override  protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		GameActivity.instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Added to the content frame before the banner, so the banner, added later and brought to
		// front, sits above the emulator view.
		initEmulatorView();
		initAdMob();
		// Only records isBannerShow as false and hides the banner; no banner request is made until
		// the script calls doAds(1, true).
		this.doAds(1, false);
		DownloadMgr.instance().init();
	} 
	
	//=== INIT ADMOB 
	protected void initAdMob(){
		FrameLayout parent = findViewById(android.R.id.content);
		// Create banner
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.BANNER);
		
		//--- add to parent 
		mAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
		FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL));
		parent.addView(mAdView);
		mAdView.bringToFront();
		
		mAdView.setAdListener(new AdListener(){
			@Override public void onAdLoaded(){
				super.onAdLoaded();
				mAdView.setVisibility(isBannerShow ? View.VISIBLE : View.INVISIBLE);
				Log.i("Admob", "Load banner");
			}
		});
		isBannerShow = false;
		
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdListener(new AdListener(){
			@Override public void onAdLoaded(){
				super.onAdLoaded();
				JSCall.onAdPageLoaded();
			}
			
			@Override public void onAdClosed(){
				JSCall.onAdPageClosed();
			}
			
			// A failed load sends the same JS callback as a closed ad, and lets the next request load.
			@Override public void onAdFailedToLoad(int error){
				isPageLoading = false;
				JSCall.onAdPageClosed();
			}
		});
	}
	
	public void setKeyBanner(final String key){
		// An empty key falls back to the unit id in string resources; key must not be null, since
		// equals is called on it.
		String tmp = key.equals("") ? getResources().getString(R.string.ad_baner_unit_id) : key ;
		Log.i(TAG_GAME, "setKeyBanner "+tmp);
		// Has an effect only after initAdMob has created the banner.
		if(mAdView != null) mAdView.setAdUnitId(tmp);
	}
	
	public void setKeyPage(final String key){
		String tmp = key.equals("") ? getResources().getString(R.string.ad_pager_unit_id) : key ;
		Log.i(TAG_GAME, "setKeyPage "+tmp);
		if(mInterstitial != null) mInterstitial.setAdUnitId(tmp);
	}
	
	//## GET OUTH INFO 
	/** 
	 * Create Hash key from package name and app signature
	 */
	public String generateHashKey(){
		String retVal = ""; 
		try{
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 
					PackageManager.GET_SIGNATURES);
			 // Only the last signature's digest survives the loop. A 20-byte SHA-1 digest encodes
			 // to 28 Base64 characters. Base64.DEFAULT also appends a line break.
			 for (Signature signature : info.signatures) {
				 MessageDigest md = MessageDigest.getInstance("SHA");
				 md.update(signature.toByteArray());
				 retVal = new String(Base64.encode(md.digest(), Base64.DEFAULT));
			 }
		 }catch (Exception e) {
			// Any failure makes the result the package name twice, e.g. package "p" gives "pp".
			retVal = this.getPackageName(); 
		 }
		 // Normal result is the package name, then 28 Base64 characters, then a line break.
		 return getPackageName() + retVal;
	}
	
	//## EMULATOR 
	protected void initEmulatorView(){
		Log.i("GBE", "Init Emulator View ");
		FrameLayout parent = findViewById(android.R.id.content);
		// The same private directory loadROM later reads the BIOS file from.
		final File datadir = getDir("data", MODE_PRIVATE);
		// On failure no view is created, so emulatorView stays null and openGame and closeGame do
		// nothing.
		final boolean status = initEmulator(datadir);
		if (status){
			Log.i("GBE", "Emulator Initial Success !");
			ViewGroup.LayoutParams view_params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			emulatorView = new EmulatorView(this);
			emulatorView.setEmulator(emulator);
			emulatorView.setLayoutParams(view_params);
			emulatorView.requestFocus();
			// Kept hidden until loadROM succeeds.
			emulatorView.setVisibility(View.INVISIBLE);
			parent.addView(emulatorView);
		}
	}
	
	private boolean initEmulator(File datadir){
		boolean status = true;
		// Only the first call initializes; later calls return true without touching the emulator.
		if (emulator == null){
			System.loadLibrary("gba"); 
			String pkgname = getPackageName();
			String libdir = "/data/data/" + pkgname + "/lib"; 
			emulator = new Emulator();
			if (emulator.initialize(libdir, datadir.getAbsolutePath())){
				if(emuThread == null){
					emuThread = new ThreadEmulator();
					// Runs emulator.run() off the UI thread; all other emulator calls here come
					// from the UI thread.
					emuThread.start();
				}
			}else{
				status = false;
			}
		}
		return status;
	}
	
	public void emulatorAction(final int action){
		// Passes the pad value from the script through unchanged; onWindowFocusChanged resets it
		// to 0 when focus returns.
		if(emulator != null) emulator.setKeyStates(action);
	}
	
	public void openGame(final String game){
		Log.i("GBE", "Activity Open Game " + game);
		// Puts the Cocos2d-x GL surface on top so script-drawn controls stay visible over the
		// emulator view; closeGame reverses this.
		mGLSurfaceView.setZOrderOnTop(true);
		if(emulator != null && emulatorView != null){
			runOnUiThread(new Runnable(){
				public void run(){
					// Pausing clears isGameRunning, so the settings step in loadROM keeps the
					// emulator paused until the new ROM has loaded.
					pauseEmulator();
					emulatorView.setVisibility(View.INVISIBLE);
					loadROM(game);
				}
			});
		}
	}
	
	public void closeGame(){
		mGLSurfaceView.setZOrderOnTop(false);
		if(emulator != null && emulatorView != null){
			runOnUiThread(new Runnable(){
				public void run(){
					pauseEmulator();
					emulatorView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	public void resetGame(final String gameID, final String url){
		if(emulator == null) return;
		runOnUiThread(new Runnable(){
			public void run(){
				// The current ROM is unloaded before the game goes back to DownloadMgr.openGame,
				// the same entry point JSCall.openGame uses.
				emulator.unloadROM();
				DownloadMgr.instance().openGame(gameID, url);
			}
		});
		
	}
	
	public void saveGame(final String gameID, final String slotID){
		runOnUiThread(new Runnable(){
			public void run(){
				// saveState posts a second runnable, so the save runs on a later UI-thread pass
				// than this one.
				saveState(gameID,slotID);
			}
		});
	}
	
	public void loadGame(final String gameID, final String slotID){
		runOnUiThread(new Runnable(){
			public void run(){
				loadState(gameID, slotID);
			}
		});
	}
	
	public void deleteSlot(final String gameID, final String slotID){
		runOnUiThread(new Runnable(){
			public void run(){
				String fileName = DownloadMgr.instance().getGameSlotPath(gameID, slotID);
				File f = new File(fileName);
				// A slot with no file is a no-op.
				if(f.exists()) f.delete();
			}
		});
	}
	
	public boolean checkGameSlotAvailable(final String gameID, final String slotID){
		// Runs on the calling thread, unlike the other slot methods, so the script gets the answer
		// directly.
		String fileName = DownloadMgr.instance().getGameSlotPath(gameID, slotID);
		File f = new File(fileName);
		return f.exists();
	}
	
	public void enableSound(final int enable){
		runOnUiThread(new Runnable(){
			public void run(){
				if(emulator != null){
					// Only 1 enables sound; any other value disables it.
					emulator.setOption("soundEnabled", enable == 1);
					// Cycled after the option change, matching loadDefaultSetting, which changes
					// options while paused. Only a running game resumes.
					emulator.pause();
					if(isGameRunning) emulator.resume();
				}
			}
		});
	}
	
	public void resizeScreen(){
		runOnUiThread(new Runnable(){
			public void run(){
				emulatorSize++;
				// Example: index 0 becomes 1, which equals the length 1, so it wraps back to 0.
				if(emulatorSize >= SCREEN_SCALE_SIZE.length) emulatorSize = 0;
				emulatorView.setScalingMode(SCREEN_SCALE_SIZE[emulatorSize]);
			}
		});
	}
	
	/**
	 * Pause or resume emulator
	 */
	public void doPauseEmulator(final int isPause){
		runOnUiThread(new Runnable(){
			public void run(){
				if(isPause == 1){
					pauseEmulator();
				}else{
					resumeEmulator();
				}
				
			}
		});
	}
	
	/**
	 * Load game from path
	 */
	private void loadROM(String path){
		if(emulator == null) return;
		Log.i("GBE", "Load Game " + path);
		emulator.unloadROM();
		// Options are set between unload and load; loadDefaultSetting resumes only if
		// isGameRunning, which callers from openGame have cleared.
		loadDefaultSetting();
		final File datadir = getDir("data", MODE_PRIVATE);
		// Expects gba_bios.bin in the private data directory; if the BIOS or ROM fails to load,
		// the view stays hidden and no callback is sent.
		if (emulator.loadBIOS(datadir + "/gba_bios.bin")){
			Log.i("GBE", "Load room " + path);
			if (emulator.loadROM(path)){
				Log.i("GBE", "Load room success ");
				//--- show 
				emulatorView.setVisibility(View.VISIBLE);
				// 240 by 160 is the GBA screen resolution.
				emulatorView.setActualSize(240, 160);
				// Set before resume so a later focus change resumes this game.
				isGameRunning = true;
				emulator.resume();
			}
		}
	}
	
	private void loadDefaultSetting(){
		// Load settings
		emulator.pause(); 
		emulator.setOption("autoFrameSkip", true);
		// This option is passed as a string, unlike the two boolean options.
		emulator.setOption("maxFrameSkips", "2"); 
		emulator.setOption("soundEnabled", true);
		if(isGameRunning) emulator.resume();
	}
	
	/**
	 * Save game state to the slot file
	 */
	private void saveState(final String gameID, final String slotID){
		if(emulator != null){
			runOnUiThread(new Runnable(){
				public void run(){
					// The slot path comes from DownloadMgr, the same path deleteSlot and
					// checkGameSlotAvailable use.
					String fileName = DownloadMgr.instance().getGameSlotPath(gameID, slotID);
					emulator.saveState(fileName);
				}
			});
		}
	}
	
	/**
	 * Load game state
	 */
	private void loadState(final String gameID, final String slotID){
		if (emulator != null){
			runOnUiThread(new Runnable(){
				public void run(){
					String fileName = DownloadMgr.instance().getGameSlotPath(gameID, slotID);
					emulator.loadState(fileName);
				}
			});
		}
	}
	
	private void pauseEmulator(){
		// The flag is cleared even when no emulator exists.
		isGameRunning = false;
		if(emulator != null) emulator.pause();
	}
	
	private void resumeEmulator(){
		isGameRunning = true;
		// Without window focus only the flag is set; onWindowFocusChanged resumes the game when
		// focus returns.
		if(emulator!= null && hasWindowFocus()) emulator.resume();
	}
	
	//=== ON DESTROY
	@Override protected void onDestroy(){ 
		super.onDestroy();
		GameBilling.instance().onDestroy();
		// Only the banner is destroyed here; the interstitial object is left as is.
		mAdView.destroy();
	} 
	
	//=== ON ACTIVITY RESULT 
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	GameBilling.instance().onActivityResult(requestCode, resultCode, data);
    }  
    
    //=== PARENT LIFE CYCLE
    @Override protected void onPause(){
    	super.onPause();
    	// Leaves isGameRunning unchanged, so regaining focus resumes a game that was running.
    	if(emulator != null) emulator.pause();
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);
    	if(emulator != null){
	    	if(hasFocus){
	    		// Clears pad state so a button held when focus was lost does not stay pressed.
	    		emulator.setKeyStates(0);
	    		// A closed game, or one paused by JS, stays paused.
	    		if(isGameRunning) emulator.resume();
	    	}else{
	    		emulator.pause();
	    	}
    	}
    }
    
  //===== JS Callback 
    public void doAds(final int type, final boolean visible){
		Log.i("GameActivity", "visibleAds "+type + "/" +visible);
    	runOnUiThread(new Runnable(){
			@Override public void run(){
				switch(type){
					case 1://banner
						isBannerShow = visible;
						if(visible){
							// A new banner request is made every time the script shows the banner.
							AdRequest adRequest = new AdRequest.Builder().addTestDevice(TEST_DEVICE_HASH).build();
							mAdView.loadAd(adRequest);
						}
						mAdView.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
						break;
						
					case 2://page
						if(visible){
							if(mInterstitial.isLoaded()){
								isPageLoading = false;
								mInterstitial.show();
								// The script gets true when the ad is shown and false when it is
								// not ready yet; onAdPageLoaded follows later from the listener if
								// a load succeeds.
								JSCall.onAdPageState(true);
							}else{
								// isPageLoading prevents duplicate interstitial requests. It is
								// cleared when a loaded ad is shown or a load fails.
								if(!isPageLoading){
									isPageLoading = true;
									AdRequest adRequest = new AdRequest.Builder().addTestDevice(TEST_DEVICE_HASH).build();
									mInterstitial.loadAd(adRequest);
								}
								JSCall.onAdPageState(false);
							}
						}
						break;
				}
			}
		});
    }
    
    public void openURL(final String url){
		runOnUiThread(new Runnable(){
			public void run(){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
    }
    
    public void openInStore(){
		runOnUiThread(new Runnable(){
			public void run(){
				Uri uri;
				Intent goToMarket;
				uri = Uri.parse("market://details?id=" + getPackageName());
				goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// The store opens without staying in the back stack, in a task of its own.
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
					openURL(url);
				}
			}
		});
    }
    
    //===== CALL JS
    public void callJS(final String func, final String obj){
		this.runOnGLThread(new Runnable(){
			public void run(){
				try{
					// URLEncoder output contains only letters, digits, ".-*_", '+' and '%'
					// escapes, so no raw quote can end the string literal; spaces become '+', e.g.
					// "a b" becomes "a+b".
					String str = URLEncoder.encode(obj, "UTF-8");
					// func is inserted unencoded, e.g. func "f" and obj "a b" give f("a+b");.
					String script = func+"(\""+str+"\");";
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}catch (UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
		});
    }
    
    //-=== THREAD EMULATOR
	class ThreadEmulator extends Thread{
		
		@Override public void run(){
			// Reads the static instance once at thread start; the loop runs on whatever emulator
			// it holds then.
			if(GameActivity.instance != null){
				if(GameActivity.instance.emulator != null) GameActivity.instance.emulator.run();
			}
		}
	}
	
}
