package com.google.android.gms.ads;

/** Stand-in for AdMob's ad sizes (AdMob can't be had here). */
public class AdSize{
	
	public static final AdSize BANNER = new AdSize();
}
