package com.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.vending.billing.BillingService;
import com.calbetec.GameActivity;
import com.calbetec.JSCall;

import java.util.Arrays;

/**
 * In-app purchases through the store's billing service. Answers the JS side through
 * JSCall.responseProductInfo and JSCall.purchaseSuccess.
 */
public class GameBilling {
	
	private static final int REQUEST_PURCHASE = 10001;
	private static GameBilling mInstance;
	private BillingService service;
	
	public static GameBilling instance(){
		if(mInstance == null) mInstance = new GameBilling();
		return mInstance;
	}
	
	private BillingService service(){
		if(service == null) service = new BillingService();
		return service;
	}
	
	//=== PRODUCTS
	/**
	 * listID holds the product ids separated by commas. JS gets a JSON array of the details
	 * (productId, title, price) of those the store knows.
	 */
	public void initBilling(final String listID){
		String details = TextUtils.join(",", service().getProductDetails(Arrays.asList(listID.split(","))));
		JSCall.responseProductInfo("[" + details + "]");
	}
	
	//=== PURCHASE
	public void onPurchaseItem(final String itemID){
		service().startPurchase(GameActivity.instance, itemID, REQUEST_PURCHASE);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == REQUEST_PURCHASE && resultCode == Activity.RESULT_OK){
			JSCall.purchaseSuccess(data.getStringExtra(BillingService.PURCHASE_DATA));
		}
	}
	
	//=== ON DESTROY
	public void onDestroy(){
		if(service != null) service.release();
		service = null;
	}
}
