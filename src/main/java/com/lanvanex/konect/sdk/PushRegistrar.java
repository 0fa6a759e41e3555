package com.lanvanex.konect.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Registers the app with Google's push service, which answers with a REGISTRATION intent to
 * KonectNotificationsReceiver.
 */
class PushRegistrar {
	static final String GSF_PACKAGE = "com.google.android.gsf";

	/**
	 * Throws when the device has no push service.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device has no package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws when the app's package declares no receiver for pushed messages.
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(BaseIntentService.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + BaseIntentService.ACTION_RECEIVE);
		}
	}

	/**
	 * The stored registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return new PushPreferences(context).getRegistrationId();
	}

	public static void register(Context context, String[] senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
