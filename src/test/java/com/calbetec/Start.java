package com.calbetec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the device and opens GameActivity, then each line of standard input,
 * `method arg arg...`, is a JS bridge call of a static method of JSCall ("" for an empty string).
 * An optional argument names a GBA BIOS file, put where the emulator reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	
	public static void main(String[] args){
		if(args.length > 0) System.setProperty("start.bios", args[0]);
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}
	
	@Test public void run() throws Exception{
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();
		String bios = System.getProperty("start.bios");
		if(bios != null){
			Files.copy(Paths.get(bios), new File(activity.getDir("data", Context.MODE_PRIVATE), "gba_bios.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		settle(Thread.activeCount());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; ){
			String[] words = line.trim().split(" +");
			if(words[0].isEmpty()) continue;
			int threads = Thread.activeCount();
			try{
				Method method = find(words[0], words.length - 1);
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				for(int i = 0; i < types.length; i++){
					String word = words[i + 1].equals("\"\"") ? "" : words[i + 1];
					values[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == boolean.class ? Boolean.valueOf(word) : word;
				}
				Object result = method.invoke(null, values);
				if(method.getReturnType() != void.class) System.out.println("=> " + result);
			}catch(Exception e){
				System.out.println("!! " + (e.getCause() != null ? e.getCause() : e));
			}
			settle(threads);
		}
	}
	
	private static Method find(String name, int count) throws NoSuchMethodException{
		for(Method method : JSCall.class.getMethods()){
			if(method.getName().equals(name) && method.getParameterCount() == count) return method;
		}
		throw new NoSuchMethodException("JSCall." + name + " with " + count + " arguments");
	}
	
	/** Runs the main looper until it is idle and the threads started since the count have ended (10 s at most). */
	static void settle(int threads) throws InterruptedException{
		for(int i = 0; i < 500 && (i == 0 || Thread.activeCount() > threads); i++){
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
