/*
 * Adapts an IKonectNotificationsCallback to KonectEventListener by forwarding each event, with its
 * arguments unchanged, to the wrapped callback on the thread that raised it.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

public class NotificationsListenerAdapter implements KonectEventListener {
    private IKonectNotificationsCallback callback;
    
    /**
     * A null callback is accepted here, but any event then throws NullPointerException.
     */
    public NotificationsListenerAdapter( IKonectNotificationsCallback callback ) {
        this.callback = callback;
    }
    
    @Override
    public void onLaunchFromNotification(String id, String message, JSONObject extra) {
        callback.onLaunchFromNotification(id, message, extra);
    }

    @Override
    public void onCompleteAdRequest( String scene, boolean success ) {
        callback.onCompleteAdRequest(scene, success);
    }

    @Override
    public void onShowAd(String scene) {
        callback.onShowAd(scene);
    }

    @Override
    public void onCloseAd(String scene, String reason) {
        callback.onCloseAd(scene, reason);
    }

}
