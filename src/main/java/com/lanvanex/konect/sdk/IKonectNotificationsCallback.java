package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * Callback interface of the SDK.
 * <p>To register callback call 
 * {@link KonectNotificationsAPI#initialize(Context, IKonectNotificationsCallback)}</p>
 *
 */
public interface IKonectNotificationsCallback {
	/**
	 * This callback calls when your application was launched by push notification.
	 * @param id unique id of schedule
	 * @param message notification message
	 * @param extra json object with data, that was passed with notification
	 */
	void onLaunchFromNotification(String id, String message, JSONObject extra);
	
	/**
	 * Called when ad request is completed.
	 * @param scene ad scene of the request
	 * @param shown true if ad was shown otherwise false.
	 */	
	void onCompleteAdRequest(String scene, boolean shown);
	
	
	/**
	 * Called when ad is showed.
	 * @param scene ad scene
	 */
	void onShowAd(String scene);
	
	/**
	 * Called when ad is closed.
	 * @param scene ad scene
	 * @param reason close reason
	 */
	void onCloseAd(String scene, String reason);	
}
