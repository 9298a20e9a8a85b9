/*
 * Runs GameActivity under Robolectric and drives it through the JS bridge. It covers the view
 * layout at start, banner and interstitial ads, device info, emulator controls, the store link and
 * the pause and resume rules tied to the lifecycle and window focus. Scripts sent to JS and calls
 * to the emulator and ads all show up as log lines under their tags, so assertions compare lists
 * of messages. The helpers logs, content and idle serve the other test classes too.
 */
package com.calbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.androidemu.EmulatorView;
import com.google.android.gms.ads.AdView;
import com.teradev.firered.R;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	
	ActivityController<GameActivity> controller;
	GameActivity activity;
	
	@Before public void start() throws Exception{
		int threads = Thread.activeCount();
		controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		// Setup can start threads, so every test starts only after settle has waited for them.
		Start.settle(threads);
	}
	
	/** The messages logged under tag, URL-decoded as the JS side reads them. */
	public static List<String> logs(String tag){
		List<String> messages = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(URLDecoder.decode(item.msg, StandardCharsets.UTF_8));
		return messages;
	}
	
	/**
	 * The children are, by index, the GL view (0), the emulator view (1) and the banner (2), as
	 * the first test checks.
	 */
	static View content(GameActivity activity, int index){
		return ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(index);
	}
	
	/**
	 * This runs whatever was posted to the main looper. That includes ad load answers, the
	 * interstitial's close and the runOnGLThread tasks, which run on the UI thread here.
	 */
	public static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * The emulator view and the banner stay invisible until a game opens or an ad loads, and "run"
	 * shows that the emulator thread's body ran.
	 */
	@Test public void startAddsHiddenEmulatorAndBanner(){
		assertTrue(content(activity, 0) instanceof GLSurfaceView);
		assertTrue(content(activity, 1) instanceof EmulatorView);
		assertTrue(content(activity, 2) instanceof AdView);
		assertEquals(View.INVISIBLE, content(activity, 1).getVisibility());
		assertEquals(View.INVISIBLE, content(activity, 2).getVisibility());
		assertTrue(logs("Emulator").contains("run"));
	}
	
	@Test public void bannerLoadsWithResourceIdShowsAndHides(){
		// An empty id makes the ad unit id come from the string resource, as the setKeyBanner line
		// shows.
		JSCall.setBannerID("");
		JSCall.doAds("1", true);
		idle();
		assertTrue(logs("GBA").contains("setKeyBanner " + activity.getString(R.string.ad_baner_unit_id)));
		assertEquals(Arrays.asList("Load banner"), logs("Admob"));
		assertEquals(View.VISIBLE, content(activity, 2).getVisibility());
		// A banner that loads after a hide request stays hidden.
		JSCall.doAds("1", true);
		JSCall.doAds("1", false);
		idle();
		assertEquals(View.INVISIBLE, content(activity, 2).getVisibility());
	}
	
	/**
	 * The first request loads, giving states 0 and loaded. The second finds the ad loaded and
	 * shows it, and showing posts the close at once.
	 */
	@Test public void interstitialLoadsThenShowsAndCloses(){
		JSCall.setInterstitialID("");
		JSCall.doAds("2", true);
		idle();
		JSCall.doAds("2", true);
		idle();
		assertTrue(logs("GBA").contains("setKeyPage " + activity.getString(R.string.ad_pager_unit_id)));
		assertEquals(Arrays.asList("JSCall.onAdPageState(\"0\");", "JSCall.onAdPageLoaded();",
				"JSCall.onAdPageState(\"1\");", "JSCall.onAdPageClosed();"), logs("JS"));
	}
	
	/**
	 * With no id set, the ad unit id is null, so the load fails with code 3 and JS gets closed.
	 * The later load after setInterstitialID still succeeds, so a failure doesn't block the next
	 * request.
	 */
	@Test public void interstitialFailedLoadSendsClosedAndLetsTheNextLoad(){
		JSCall.doAds("2", true);
		idle();
		JSCall.setInterstitialID("");
		JSCall.doAds("2", true);
		idle();
		assertEquals(Arrays.asList("JSCall.onAdPageState(\"0\");", "JSCall.onAdPageClosed();",
				"JSCall.onAdPageState(\"0\");", "JSCall.onAdPageLoaded();"), logs("JS"));
	}
	
	@Test public void deviceInfoComesFromSettingsAndManifest(){
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", JSCall.getDeviceId());
		assertEquals("1", JSCall.getVersionShort());
		assertEquals("1.0", JSCall.getBuildVersion());
		assertTrue(JSCall.getAppKey().startsWith("com.teradev.firered"));
	}
	
	@Test public void controlsReachTheEmulator(){
		ShadowLog.clear();
		JSCall.gamePadPress(5);
		JSCall.pauseEmulator(1);
		JSCall.pauseEmulator(0);
		JSCall.enableSound(0);
		JSCall.resizeGame();
		idle();
		// Pausing and resuming map to pause and resume, and a sound switch is followed by a pause
		// and resume of its own. Resizing sets scaling mode 4.
		assertEquals(Arrays.asList("setKeyStates 5", "pause", "resume", "setOption soundEnabled false", "pause",
				"resume", "setScalingMode 4"), logs("Emulator"));
		// Without window focus the emulator stays paused.
		controller.windowFocusChanged(false);
		ShadowLog.clear();
		JSCall.pauseEmulator(0);
		idle();
		assertEquals(Arrays.asList(), logs("Emulator"));
	}
	
	@Test public void openInStoreFallsBackToTheWebPage(){
		JSCall.openInStore();
		// Robolectric doesn't check by default that an activity resolves, so the market: link is
		// started as is.
		assertEquals("market://details?id=com.teradev.firered", shadowOf(activity).getNextStartedActivity().getDataString());
		// No store app: only the web page resolves.
		String web = "https://play.google.com/store/apps/details?id=com.teradev.firered";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// From here on, an intent that resolves to no activity fails, and only the web page has a
		// resolver, so the fallback must start it.
		shadowOf(activity.getApplication()).checkActivities(true);
		JSCall.openInStore();
		idle();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}
	
	@Test public void lifeCyclePausesAndFocusResumesOnlyARunningGame() throws Exception{
		Files.write(new File(activity.getDir("data", Context.MODE_PRIVATE), "gba_bios.bin").toPath(), new byte[]{1});
		File rom = new File(activity.getCacheDir(), "fr.gba");
		// loadROM rejects an empty file, so the ROM needs one byte.
		Files.write(rom.toPath(), new byte[]{1});
		DownloadMgrTest.openGame("fr", rom.toURI().toString());
		ShadowLog.clear();
		controller.pause();
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		// Pausing the activity and losing focus each log a pause. Focus coming back clears the
		// keys and resumes.
		assertEquals(Arrays.asList("pause", "pause", "setKeyStates 0", "resume"), logs("Emulator"));
		// Paused by JS, then closed: neither focus coming back nor a sound switch resumes it.
		JSCall.pauseEmulator(1);
		idle();
		ShadowLog.clear();
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(Arrays.asList("pause", "setKeyStates 0"), logs("Emulator"));
		JSCall.pauseEmulator(0);
		JSCall.closeGame();
		idle();
		ShadowLog.clear();
		JSCall.enableSound(1);
		idle();
		controller.windowFocusChanged(false).windowFocusChanged(true);
		// No resume appears: the game was closed, so neither the sound switch nor returning focus
		// restarts it.
		assertEquals(Arrays.asList("setOption soundEnabled true", "pause", "pause", "setKeyStates 0"), logs("Emulator"));
	}
}
