/*
 * Static entry points for the script side and static callbacks back into it. Most calls forward to
 * GameActivity.instance, so they need the activity's onCreate to have run; billing calls go to
 * GameBilling and downloads and game opening go to DownloadMgr. Callbacks post to the GL thread
 * with runOnGLThread and run a script through Cocos2dxJavascriptJavaBridge.evalString,
 * URL-encoding any text payload first. Device and version queries return fixed fallback strings
 * when the lookup throws.
 */
package com.calbetec;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.billing.GameBilling;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JSCall {

	// -- ADMOB 
	public static void doAds(String type, boolean visible){
		// type must be numeric text: "1" is the banner and "2" the interstitial, other numbers do
		// nothing, and non-numeric text throws NumberFormatException.
		GameActivity.instance.doAds(Integer.parseInt(type ), visible);
	}
	
	public static void setBannerID(String id){
		GameActivity.instance.setKeyBanner(id);
	}
	
	public static void setInterstitialID(String id){
		GameActivity.instance.setKeyPage(id);
	}
	
	//--- device info
	public static String getDeviceId(){
		// Returned only when the lookup throws; otherwise the ANDROID_ID value is passed through.
		String ret = "Android_Unknow";
		try{
			ret = Settings.Secure.getString(GameActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception ex){
			
		}
		return ret;
	}
	
	public static String getVersionShort(){
		String ret = "0"; 
		try{
			PackageInfo pInfo;
			pInfo = GameActivity.instance.getPackageManager().getPackageInfo(GameActivity.instance.getPackageName(), 0);
			// versionCode as decimal text, e.g. 12 gives "12".
			ret = ""+ pInfo.versionCode;
		}catch(Exception ex){
			
		}
		return ret;
	}
	
	public static String getBuildVersion(){
		String ret = "0.0"; 
		try{
			PackageInfo pInfo;
			pInfo = GameActivity.instance.getPackageManager().getPackageInfo(GameActivity.instance.getPackageName(), 0);
			// String concatenation turns a null versionName into "null".
			ret = ""+ pInfo.versionName;
		}catch(Exception ex){
			
		}
		return ret;
	} 
	
	public static String getAppKey(){
		String ret = "gba";
		try{
			// generateHashKey catches its own errors, so "gba" is returned only if this call
			// itself throws, e.g. when instance is still null.
			ret = GameActivity.instance.generateHashKey();
		}catch(Exception ex){}
		return ret;
	}
	
	public static void setupDownloaderCallback(final String onStart,final String onProg,final String onComplete,final String onError){
		// The four script callback names are handed to DownloadMgr for download progress.
		DownloadMgr.instance().setCallback(onStart, onProg, onComplete, onError);
	}
	
	public static void pauseEmulator(final int pause){
		GameActivity.instance.doPauseEmulator(pause);
	}
	
	/**
	 * Reset game and open it again through the download manager
	 */
	public static void resetGame(final String gameID, final String url){
		GameActivity.instance.resetGame(gameID, url);
	}
	
	public static void saveGame(final String gameID, final String slotID){
		GameActivity.instance.saveGame(gameID,slotID);
	}
	
	public static void loadGame(final String gameID, final String slotID){
		GameActivity.instance.loadGame(gameID,slotID);
	}
	
	public static void deleteSlot(final String gameID, final String slotID){
		GameActivity.instance.deleteSlot(gameID,slotID);
	}
	
	
	public static void enableSound(final int enable){
		GameActivity.instance.enableSound(enable);
	}
	
	public static void gamePadPress(final int press){
		GameActivity.instance.emulatorAction(press);
	}
	
	public static void initIAP(String listID){
		GameBilling.instance().initBilling(listID);
	}
	
	public static void buyItem(String itemID){
		GameBilling.instance().onPurchaseItem(itemID);
	}
	
	public static void openInStore(){
		GameActivity.instance.openInStore();
	}
	public static void resizeGame(){
		GameActivity.instance.resizeScreen();
	}
	
	public static int isSlotAvailable(final String gameID, final String slotID){
		// The boolean is mapped to 1 or 0 for the script.
		return GameActivity.instance.checkGameSlotAvailable(gameID, slotID)?1:0;
	}
	
	public static String getSlotImage(final String gameID, final String slotID){
		// Always returns an empty string.
		return "";
	}

	//----- RUN GAME
	public static void openGame(final String gameID, final String url){
		// Opening goes through DownloadMgr rather than GameActivity.openGame.
		DownloadMgr.instance().openGame(gameID, url);
	}
	
	public static void closeGame(){
		GameActivity.instance.closeGame();
	}
	
	//=== IAP CALL BACK 
	public static void responseProductInfo(final String obj){
		GameActivity.instance.runOnGLThread(new Runnable(){
			public void run(){
				try{
					String str = URLEncoder.encode(obj, "UTF-8");
					// Product details go to Bridge.onResponseProductDetails, while the other
					// callbacks here call into JSCall on the script side.
					String script = "Bridge.onResponseProductDetails(\""+str+"\");";
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}catch (UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void purchaseSuccess(final String obj){
		GameActivity.instance.runOnGLThread(new Runnable(){
			public void run(){
				try{
					String str = URLEncoder.encode(obj, "UTF-8");
					String script = "JSCall.onPurchaseSuccess(\""+str+"\");";
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}catch (UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void onAdPageState(final boolean isOpen){
		GameActivity.instance.runOnGLThread(new Runnable(){
			public void run(){
				try{
					// The state reaches the script as the string "1" or "0", not as a boolean.
					String script = "JSCall.onAdPageState(\""+(isOpen?1:0)+"\");";
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void onAdPageLoaded(){
		GameActivity.instance.runOnGLThread(new Runnable(){
			public void run(){
				try{
					// No payload, so nothing needs encoding.
					String script = "JSCall.onAdPageLoaded();";
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void onAdPageClosed(){
		GameActivity.instance.runOnGLThread(new Runnable(){
			public void run(){
				try{
					// Also sent when an interstitial fails to load, so the script treats a failed
					// load like a closed ad.
					String script = "JSCall.onAdPageClosed();";
					Cocos2dxJavascriptJavaBridge.evalString(script);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
}
