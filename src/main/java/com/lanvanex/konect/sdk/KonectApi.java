/*
 * Lists the backend calls for notification opt-in, event logging, ad requests, and reporting an
 * ad's display or cancellation.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

public interface KonectApi {

    void setNotificationsEnabled(String notificationsId, boolean enabled);

    void logEvent(String type, JSONObject data);

    JSONObject requestAd(String scene, int width, int height);

    void markDisplayed(String deliveryId);

    void markCanceled(String deliveryId, String closeReason);
}
