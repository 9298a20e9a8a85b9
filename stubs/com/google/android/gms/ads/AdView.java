package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Stand-in for AdMob's banner (AdMob can't be had here): a view that shows no ad. */
public class AdView extends View{
	
	private String adUnitId;
	private AdListener listener = new AdListener(){};
	
	public AdView(Context context){
		super(context);
	}
	
	public void setAdSize(AdSize size){}
	
	public void setAdUnitId(String adUnitId){
		this.adUnitId = adUnitId;
	}
	
	public void setAdListener(AdListener listener){
		this.listener = listener;
	}
	
	public void loadAd(AdRequest request){
		AdListener.answerLoad(listener, adUnitId, () -> {});
	}
	
	/** Drops the listener, so a destroyed banner holds on to no activity. */
	public void destroy(){
		listener = new AdListener(){};
	}
}
