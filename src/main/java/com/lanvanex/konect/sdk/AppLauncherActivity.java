/*
 * Acts as a pass-through launch screen: on each resume it records the intent that started it,
 * forwards that intent's extras to the app activity named in the fello_config XML resource, hands
 * the forwarded intent to KonectNotificationsAPI.storeLaunchIntent and finishes.
 */
package com.lanvanex.konect.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class AppLauncherActivity extends Activity {
	private static Intent launchByIntent = null;

	public static Intent intentLaunchBy() {
		return launchByIntent;
	}
	
	public static void setIntentLaunchBy(Intent launchBy) {
		launchByIntent = launchBy;
	}

	protected void onResume() {
		super.onResume();
		AppLauncherActivity.launchByIntent = getIntent();
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Map<String, String> config = XmlConfigReader.readConfig(this, getResources().getIdentifier("fello_config", "xml", getPackageName()));
		String activityPackageName = config.get("NotificationLaunchActivityPackage");
		String activityClassName = config.get("NotificationLaunchActivityName");
		// The target is the configured package and name joined by a dot, looked up inside this
		// app's package; for example "app.ui" and "Main" give "app.ui.Main".
		launchIntent.setClassName(getApplicationContext().getPackageName(), activityPackageName+"."+activityClassName);
		// Copies the extras, if the launch had any.
		launchIntent.putExtras(launchByIntent);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		startActivity(launchIntent);
		KonectNotificationsAPI.storeLaunchIntent(launchIntent);
		finish();
	}
}
