package com.calbetec;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Keeps the games' ROMs and save slots in the app's private folder: downloads a ROM the first time
 * its game is opened, then opens it in GameActivity. Answers the JS side through callJS.
 */
public class DownloadMgr {
	
	private static DownloadMgr mInstance;
	private File gamesDir;
	private String onStart, onProg, onComplete, onError;
	
	public static DownloadMgr instance(){
		if(mInstance == null) mInstance = new DownloadMgr();
		return mInstance;
	}
	
	//=== INIT
	public void init(){
		gamesDir = GameActivity.instance.getDir("games", Context.MODE_PRIVATE);
	}
	
	public void setCallback(final String onStart, final String onProg, final String onComplete, final String onError){
		this.onStart = onStart;
		this.onProg = onProg;
		this.onComplete = onComplete;
		this.onError = onError;
	}
	
	//=== OPEN GAME
	public void openGame(final String gameID, final String url){
		final File rom = new File(gamesDir, gameID + ".gba");
		if(rom.exists()){
			GameActivity.instance.openGame(rom.getAbsolutePath());
			return;
		}
		new Thread(new Runnable(){
			public void run(){
				download(gameID, url, rom);
			}
		}).start();
	}
	
	private void download(final String gameID, final String url, final File rom){
		File tmp = new File(gamesDir, gameID + ".part");
		GameActivity.instance.callJS(onStart, gameID);
		try{
			URLConnection conn = new URL(url).openConnection();
			long length = conn.getContentLengthLong();
			try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)){
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = 0;
				for(int n; (n = in.read(buffer)) > 0; ){
					out.write(buffer, 0, n);
					done += n;
					// The percent is sent only when the length is known, and only as it grows.
					if(length > 0 && done * 100 / length > percent){
						percent = (int) (done * 100 / length);
						GameActivity.instance.callJS(onProg, "" + percent);
					}
				}
			}
			if(!tmp.renameTo(rom)) throw new IOException("Can't move " + tmp + " to " + rom);
		}catch(IOException e){
			tmp.delete();
			GameActivity.instance.callJS(onError, gameID);
			return;
		}
		GameActivity.instance.callJS(onComplete, gameID);
		GameActivity.instance.openGame(rom.getAbsolutePath());
	}
	
	//=== SAVE SLOTS
	public String getGameSlotPath(final String gameID, final String slotID){
		return new File(gamesDir, gameID + "_" + slotID + ".sav").getAbsolutePath();
	}
}
