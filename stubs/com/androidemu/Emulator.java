package com.androidemu;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native GBA emulator core, which can't be had here. It runs no game: it keeps
 * what it is told (the ROM and the keys), logs each call (tag "Emulator"), and its saved state is
 * what it keeps.
 */
public class Emulator{
	
	private String rom;
	private int keys;
	
	private static void log(String call){
		Log.i("Emulator", call);
	}
	
	public boolean initialize(String libdir, String datadir){
		log("initialize " + datadir);
		return true;
	}
	
	public boolean loadBIOS(String path){
		log("loadBIOS " + path);
		return new File(path).length() > 0;
	}
	
	public boolean loadROM(String path){
		log("loadROM " + path);
		if(new File(path).length() == 0) return false;
		rom = path;
		return true;
	}
	
	public void unloadROM(){
		log("unloadROM");
		rom = null;
	}
	
	public void pause(){
		log("pause");
	}
	
	public void resume(){
		log("resume");
	}
	
	/** The emulator thread's body. */
	public void run(){
		log("run");
	}
	
	public void setKeyStates(int states){
		log("setKeyStates " + states);
		keys = states;
	}
	
	public void setOption(String name, boolean value){
		log("setOption " + name + " " + value);
	}
	
	public void setOption(String name, String value){
		log("setOption " + name + " " + value);
	}
	
	public void saveState(String path){
		log("saveState " + path);
		try(DataOutputStream out = new DataOutputStream(new FileOutputStream(path))){
			out.writeUTF(String.valueOf(rom));
			out.writeInt(keys);
		}catch(IOException e){
			Log.e("Emulator", "saveState failed", e);
		}
	}
	
	public void loadState(String path){
		try(DataInputStream in = new DataInputStream(new FileInputStream(path))){
			rom = in.readUTF();
			keys = in.readInt();
			log("loadState " + path + " rom " + rom + " keys " + keys);
		}catch(IOException e){
			Log.e("Emulator", "loadState failed", e);
		}
	}
}
