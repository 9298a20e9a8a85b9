package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the store's in-app billing service, which can't be had here. It knows only the
 * products that a test's own call gives it, and a purchase comes back unpaid (RESULT_CANCELED)
 * unless a test's own call sets it paid.
 */
public class BillingService{
	
	/** The result Intent's extra that holds the purchase's data (JSON). */
	public static final String PURCHASE_DATA = "purchaseData";
	private static final Map<String, String> products = new LinkedHashMap<>();
	private static boolean paid;
	
	/** For a test's own call only: the store knows this product. */
	public static void addProduct(String productId, String title, String price){
		products.put(productId, "{\"productId\":" + JSONObject.quote(productId) + ",\"title\":"
				+ JSONObject.quote(title) + ",\"price\":" + JSONObject.quote(price) + "}");
	}
	
	/** For a test's own call only: purchases are paid. */
	public static void setPaid(boolean isPaid){
		paid = isPaid;
	}
	
	/** The details (JSON) of those of the products that the store knows. */
	public List<String> getProductDetails(List<String> productIds){
		List<String> details = new ArrayList<>();
		for(String id : productIds){
			if(products.containsKey(id)) details.add(products.get(id));
		}
		return details;
	}
	
	/** The purchase's result comes back through the activity's onActivityResult. */
	public void startPurchase(Activity activity, String productId, int requestCode){
		new Handler(Looper.getMainLooper()).post(() -> {
			Intent data = new Intent();
			if(paid) data.putExtra(PURCHASE_DATA, "{\"productId\":" + JSONObject.quote(productId) + "}");
			try{
				Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				result.setAccessible(true);
				result.invoke(activity, requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
			}catch(ReflectiveOperationException e){
				throw new IllegalStateException("purchase result not delivered", e);
			}
		});
	}
	
	public void release(){
		Log.i("BillingService", "released");
	}
}
