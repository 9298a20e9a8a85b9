package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's ad listener (AdMob can't be had here). The stand-in ads answer a load on
 * the main thread: loaded when an ad unit id was set, else failed.
 */
public abstract class AdListener{
	
	public void onAdLoaded(){}
	
	public void onAdClosed(){}
	
	public void onAdFailedToLoad(int errorCode){}
	
	static void answerLoad(AdListener listener, String adUnitId, Runnable loaded){
		new Handler(Looper.getMainLooper()).post(() -> {
			if(adUnitId == null){
				listener.onAdFailedToLoad(3);
				return;
			}
			loaded.run();
			listener.onAdLoaded();
		});
	}
}
