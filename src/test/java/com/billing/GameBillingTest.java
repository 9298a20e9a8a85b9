/*
 * Drives the billing flow through the JS bridge twice. First the service knows no product and
 * purchases come back unpaid. Then product b is known and purchases are paid. Each round checks
 * the JS lines that result, and destroying the activity must end with the service logging
 * "released".
 */
package com.billing;

import static com.calbetec.GameActivityTest.idle;
import static com.calbetec.GameActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.BillingService;
import com.calbetec.GameActivity;
import com.calbetec.JSCall;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameBillingTest {
	
	@Test public void productsAndPurchasesAnswerOnlyWhatTheStoreGives(){
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		JSCall.initIAP("a,b");
		JSCall.buyItem("a");
		// The purchase result is posted to the main looper, so it reaches onActivityResult only
		// once the looper has run.
		idle();
		// An unpaid purchase returns RESULT_CANCELED, which onActivityResult ignores, so the empty
		// product array is the only JS line.
		assertEquals(Arrays.asList("Bridge.onResponseProductDetails(\"[]\");"), logs("JS"));
		
		BillingService.addProduct("b", "Coins", "$1");
		BillingService.setPaid(true);
		ShadowLog.clear();
		JSCall.initIAP("a,b");
		JSCall.buyItem("b");
		idle();
		// Paid is static state shared by all tests in the process, so it is reset before anything
		// can fail.
		BillingService.setPaid(false);
		assertEquals(Arrays.asList("Bridge.onResponseProductDetails(\"[{\"productId\":\"b\",\"title\":\"Coins\",\"price\":\"$1\"}]\");",
				"JSCall.onPurchaseSuccess(\"{\"productId\":\"b\"}\");"), logs("JS"));
		
		controller.destroy();
		assertTrue(logs("BillingService").contains("released"));
	}
}
