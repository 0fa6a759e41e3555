/*
 * Handles local notification alarms: for actions that start with the service's local action name,
 * it makes sure KonectManager is set up, cancels the matching pending broadcast, then starts
 * KonectNotificationsService with the same action and envelop extra after raising its reference
 * count.
 */
package com.lanvanex.konect.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * BroadcastReceiver that receives the AlarmManager intents to start the KonectNotificationsService.
 */
public class KonectLocalNotificationsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().startsWith(KonectNotificationsService.localActionName)) {
			// Must come before cancelPendingAction, which reads the manager's context.
			if (!KonectManager.initialized.get()) {
				KonectManager.getInstance().init(context.getApplicationContext());
			}
			KonectNotificationsAPI.cancelPendingAction(intent.getAction());
			Context appContext = context.getApplicationContext(); 
			Intent msgIntent = new Intent(appContext, KonectNotificationsService.class);
			msgIntent.setAction(intent.getAction());
			msgIntent.putExtra("envelop", intent.getStringExtra("envelop"));
			KonectNotificationsService.incrementReferenceCount();
			appContext.startService(msgIntent);
		}
	}
}
