/*
 * Opens games through the JS bridge and follows the ROM download, reset and save slots. A game's
 * first open downloads its ROM and reports start, progress and completion. Later opens use the
 * kept file. A failed download reports an error and leaves nothing. Before each test, start puts a
 * one-byte BIOS where the emulator reads it and serves a 20000-byte ROM through a file: URL.
 */
package com.calbetec;

import static com.calbetec.GameActivityTest.content;
import static com.calbetec.GameActivityTest.idle;
import static com.calbetec.GameActivityTest.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest {
	
	GameActivity activity;
	File games;
	String url;
	
	@Before public void start() throws Exception{
		activity = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();
		// loadBIOS accepts any non-empty file, so one byte is enough.
		Files.write(new File(activity.getDir("data", Context.MODE_PRIVATE), "gba_bios.bin").toPath(), new byte[]{1});
		File rom = new File(activity.getCacheDir(), "served.gba");
		// The 20000 bytes are copied in 8192-byte buffers, so reads of 8192, 8192 and 3616 bytes
		// would send the progress values 40, 81 and 100.
		Files.write(rom.toPath(), new byte[20000]);
		url = rom.toURI().toString();
		games = activity.getDir("games", Context.MODE_PRIVATE);
		JSCall.setupDownloaderCallback("onStart", "onProg", "onComplete", "onError");
	}
	
	/**
	 * The download runs on a new thread, so the count taken before the call lets settle wait until
	 * that thread has ended.
	 */
	static void openGame(String gameID, String url) throws Exception{
		int threads = Thread.activeCount();
		JSCall.openGame(gameID, url);
		Start.settle(threads);
	}
	
	@Test public void openGameDownloadsOnceThenOpens() throws Exception{
		openGame("fr", url);
		assertEquals("onStart(\"fr\");", logs("JS").get(0));
		assertTrue(logs("JS").contains("onProg(\"100\");"));
		assertEquals("onComplete(\"fr\");", logs("JS").get(logs("JS").size() - 1));
		// Only the finished ROM remains, because the .part file was renamed to it.
		assertArrayEquals(new String[]{"fr.gba"}, games.list());
		assertTrue(logs("GBE").contains("Load room success "));
		assertEquals(View.VISIBLE, content(activity, 1).getVisibility());
		ShadowLog.clear();
		// A bad URL would make a download fail, so no JS lines and a loaded ROM show that the kept
		// file was used.
		openGame("fr", "file:/no/such/rom.gba");
		assertEquals(Arrays.asList(), logs("JS"));
		assertTrue(logs("GBE").contains("Load room success "));
	}
	
	@Test public void failedDownloadCallsOnErrorAndKeepsNothing() throws Exception{
		openGame("fr", "file:/no/such/rom.gba");
		assertEquals(Arrays.asList("onStart(\"fr\");", "onError(\"fr\");"), logs("JS"));
		// The failed download deleted its .part file.
		assertArrayEquals(new String[0], games.list());
	}
	
	@Test public void closeHidesAndResetOpensAgain() throws Exception{
		openGame("fr", url);
		JSCall.closeGame();
		assertEquals(View.INVISIBLE, content(activity, 1).getVisibility());
		ShadowLog.clear();
		JSCall.resetGame("fr", url);
		idle();
		assertEquals("unloadROM", logs("Emulator").get(0));
		assertTrue(logs("GBE").contains("Load room success "));
		assertEquals(View.VISIBLE, content(activity, 1).getVisibility());
	}
	
	/**
	 * Keys 5 are stored with the state, and 0 is pressed before the load, so the logged keys 5 can
	 * only have come from the slot file.
	 */
	@Test public void slotsSaveLoadAndDelete() throws Exception{
		openGame("fr", url);
		JSCall.gamePadPress(5);
		JSCall.saveGame("fr", "1");
		idle();
		assertEquals(1, JSCall.isSlotAvailable("fr", "1"));
		assertEquals(0, JSCall.isSlotAvailable("fr", "2"));
		JSCall.gamePadPress(0);
		JSCall.loadGame("fr", "1");
		idle();
		String slot = DownloadMgr.instance().getGameSlotPath("fr", "1");
		assertTrue(logs("Emulator").contains("loadState " + slot + " rom " + new File(games, "fr.gba") + " keys 5"));
		JSCall.deleteSlot("fr", "1");
		idle();
		assertEquals(0, JSCall.isSlotAvailable("fr", "1"));
	}
}
