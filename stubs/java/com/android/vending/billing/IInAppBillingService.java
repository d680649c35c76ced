// Stand-in for the Play Store's in-app billing interface (billing is not part of this project),
// with the calls RLIMPlayStore makes; Stub serves it in this process only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder service) {
			return (IInAppBillingService) service;
		}
	}
}
