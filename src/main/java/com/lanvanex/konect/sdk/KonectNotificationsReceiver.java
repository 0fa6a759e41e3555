package com.lanvanex.konect.sdk;

import android.content.Context;

/**
 * Push notification receiver that hands messages to {@link KonectNotificationsService}.
 * Manifest of your application should contain this receiver.
 */
public class KonectNotificationsReceiver extends BaseNotificationReceiver {
	/**
	 * Gives the base receiver the fully qualified class name of the service to start.
	 */
	@Override
	protected String getServiceClass(Context context) {
		return KonectNotificationsService.class.getName();
	}
}
