/*
 * Routes intents from Google's push service by action: a REGISTRATION intent is decoded from its
 * extras into one of three callbacks, a RECEIVE intent goes whole to processMessage, and other
 * actions are dropped here. getSenderIds is declared for subclasses but not called in this class.
 */
package com.lanvanex.konect.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Dispatches the intents of Google's push service to the methods below; any other action is left
 * to the subclass's onStartCommand.
 */
public abstract class BaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public BaseIntentService() {
		super("BaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			// The checks run in this order, so a registration_id wins over unregistered and error;
			// with none of the three extras nothing is called.
			if (registrationId != null) {
				onRegistered(this, registrationId);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else if (error != null) {
				onError(this, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			processMessage(this, intent);
		}
	}

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onError(Context context, String errorId);

	protected abstract void processMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
