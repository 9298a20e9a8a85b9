package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity, which can't be had here: its content is a plain GL
 * view that draws nothing, and there is no GL thread, so runOnGLThread runs on the UI thread.
 */
public class Cocos2dxActivity extends Activity{
	
	protected GLSurfaceView mGLSurfaceView;
	
	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new GLSurfaceView(this);
		setContentView(mGLSurfaceView);
	}
	
	public void runOnGLThread(Runnable runnable){
		runOnUiThread(runnable);
	}
}
