package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the GBA emulator core's screen, which can't be had here: a plain view that draws
 * nothing and logs what it is told (tag "Emulator").
 */
public class EmulatorView extends View{
	
	public EmulatorView(Context context){
		super(context);
	}
	
	public void setEmulator(Emulator emulator){
		Log.i("Emulator", "setEmulator");
	}
	
	public void setScalingMode(int mode){
		Log.i("Emulator", "setScalingMode " + mode);
	}
	
	public void setActualSize(int width, int height){
		Log.i("Emulator", "setActualSize " + width + "x" + height);
	}
}
