/*
 * Wraps one private SharedPreferences file holding a generated user id, the push registration id
 * with a read countdown, the notification and ad switches, and labelled envelops. Each method
 * reopens the file and writes synchronously with commit. Instances keep only the context, so
 * callers create them freely.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushPreferences {
	private Context context;
	private final String PREFS_NAME = "com_lanvanex_konect_sdk_push";

	public PushPreferences(Context context) {
		this.context = context;
	}

	/**
	 * Creates and saves a random UUID on the first call, so later calls return the same id for
	 * this install.
	 */
	public String getUserId() {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!pref.contains("userId")) {
			String uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("userId", uuid);
			edit.commit();
		}

		return pref.getString("userId", null);
	}

	public void saveRegistrationId(String registrationId) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("registrationId", registrationId);
		// Saving resets the validity countdown to 10 reads of getValidRegistrationId.
		edit.putInt("registrationIdTTL", 10);
		edit.commit();
	}

	public String getRegistrationId() {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns the empty string, not null, when nothing has been saved.
		return pref.getString("registrationId", "");
	}
	
	/**
	 * Each call uses up one unit of the countdown, even when it returns null. Trace: after a save,
	 * calls see 10, 9, ... 1 and return the id; the eleventh sees 0 and returns null, with the
	 * count held at 0.
	 */
	public String getValidRegistrationId() {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int remainTimesOfValidity = pref.getInt("registrationIdTTL", 0);
		SharedPreferences.Editor edit = pref.edit();
		// 10回取得したら無効とする。
		edit.putInt("registrationIdTTL", Math.max(0, remainTimesOfValidity - 1));
		edit.commit();
		if (remainTimesOfValidity > 0) {
			return getRegistrationId();
		} else {
			return null;
		}
	}

	public void setNotificationsEnabled(boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("notificationsEnabled", enabled);
		edit.commit();
	}

	public boolean isNotificationsEnabled() {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Notifications count as enabled until setNotificationsEnabled stores false.
		return pref.getBoolean("notificationsEnabled", true);
	}
	
	public void saveEnvelop(String label, String envelop) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Each label gets its own key with the envelop_ prefix; getEnvelop returns "" for an
		// unknown label.
		edit.putString("envelop_" + label, envelop);
		edit.commit();
	}

	public String getEnvelop(String label) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getString("envelop_" + label, "");
	}
	
	public void setAdEnabled(boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("adEnabled", enabled);
		edit.commit();
	}

	public boolean isAdEnabled() {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Ads also count as enabled until false is stored.
		return pref.getBoolean("adEnabled", true);
	}
}
