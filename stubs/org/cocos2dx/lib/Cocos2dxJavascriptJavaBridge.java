package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x JS engine, which can't be had here: it shows each script it is given
 * in the log (tag "JS") and runs none.
 */
public class Cocos2dxJavascriptJavaBridge{
	
	public static int evalString(String script){
		Log.i("JS", script);
		return 0;
	}
}
