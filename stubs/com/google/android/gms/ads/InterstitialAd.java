package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's interstitial (AdMob can't be had here): loaded after a load until it is
 * shown; showing it closes it at once.
 */
public class InterstitialAd{
	
	private String adUnitId;
	private AdListener listener = new AdListener(){};
	private boolean loaded;
	
	public InterstitialAd(Context context){}
	
	public void setAdUnitId(String adUnitId){
		this.adUnitId = adUnitId;
	}
	
	public void setAdListener(AdListener listener){
		this.listener = listener;
	}
	
	public void loadAd(AdRequest request){
		AdListener.answerLoad(listener, adUnitId, () -> loaded = true);
	}
	
	public boolean isLoaded(){
		return loaded;
	}
	
	public void show(){
		loaded = false;
		new Handler(Looper.getMainLooper()).post(listener::onAdClosed);
	}
}
