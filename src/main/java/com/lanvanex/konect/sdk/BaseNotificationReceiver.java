package com.lanvanex.konect.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each intent it receives, action and extras kept, to the service that getServiceClass names.
 */
public abstract class BaseNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context.getPackageName(), getServiceClass(context));
		context.startService(serviceIntent);
	}

	protected abstract String getServiceClass(Context context);
}
