/*
 * Answers every billing call with no: billing is reported unsupported and every purchase request
 * is refused. setContext and unbind only store and clear a context that no method here reads, and
 * onBind returns null, so clients cannot bind to it.
 */
package com.dalvera.poikilia.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Android Market in-app billing service, which can't be had: billing is never
 * supported here, so no purchase request is ever served and every tour stays unpaid.
 */
public class BillingService extends Service {

	private Context mContext;

	public BillingService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The Market cannot be reached, so billing is not supported.
	 */
	public boolean checkBillingSupported() {
		return false;
	}

	/**
	 * The request is never sent; false tells the caller it was not served.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public void unbind() {
		mContext = null;
	}
}
