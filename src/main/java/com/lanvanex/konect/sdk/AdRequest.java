/*
 * Asks the ad server for an ad for one scene and size, then shows the reply in a popup on the
 * thread that built the request. The static current field keeps one live request: building a new
 * one closes the previous one as overtaken. execute() runs the server call, then posts the popup
 * work back through the handler and always reports the outcome to the registered callback. A close
 * before the reply arrives is remembered and reported once the reply supplies a transaction id.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the request for an ad.
 */
class AdRequest extends AbstractCommand {
	
	/**
	 * Sent to the server with the size and passed back in every callback for this request.
	 */
	private String scene;
	private int width;
	private int height;

	/**
	 * Set by close(); execute() checks it to send a close report instead of showing a popup.
	 */
	private boolean closed = false;
	private String closeReason = null;
	/**
	 * Filled from the server reply; the close report and the success flag both depend on it.
	 */
	private String transactionId = null;
	
	private static AdRequest current = null;
	
	/**
	 * Shared by all requests, so a later request's showPopup replaces the popup of an earlier one.
	 */
	private static PopupView popup = null;
	
	/**
	 * Bound to the looper of the thread that runs the constructor, so popup work runs there.
	 */
	private Handler handler = new Handler();
	
	private int orientation = Surface.ROTATION_0;
	
	/**
	 * Creates a request for the given scene and ad size.
	 */
	public AdRequest(String scene, int width, int height) {
		this.scene = scene;
		this.width = width;
		this.height = height;
		
		WindowManager windowManager = (WindowManager)KonectManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowManager.getDefaultDisplay();
		// Captured now so the popup can close itself if the screen turns before or while it shows.
		orientation = disp.getOrientation();
		
		if (current != null) { // Can only show one ad at a time.
			// If the older popup is still showing, it is removed and reported now; otherwise its
			// report waits for its own reply.
			current.close(KonectNotificationsAPI.AD_CLOSE_REASON_OVERTAKEN);
		}
		current = this;
	}

	/**
	 * Requests an ad from the konect server.
	 */
	@Override
	protected void execute() {
		// Contact the api server.
        KonectApi provider = ProviderRegistry.getProvider();
        
        final JSONObject result = provider.requestAd(scene, width, height);
        handler.post(new Runnable() {
			@Override
			public void run() {
				// A null reply shows nothing and reports failure, because transactionId stays
				// null.
				if (result != null) {
					if (result.has("transaction_id")) {
						try {
							// Stored before the closed check so a deferred close report has an id
							// to send.
							transactionId = result.getString("transaction_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (closed) {
						sendCloseReport();
					} else {
						showPopup(result);
					}
				}
				KonectEventListener callback = ProviderRegistry.getCallback();
				// Success depends only on the id: a reply without transaction_id reports false
				// even if its popup appears.
				boolean success = (transactionId != null);
				callback.onCompleteAdRequest(scene, success);
			}
		});
	}

	/**
	 * Cancels the current ad request.
	 */
	public static void cancelCurrent() {
		if (current != null) {
			current.close(KonectNotificationsAPI.AD_CLOSE_REASON_BY_DEVELOPER);
		}
	}

	/**
	 * Closes the ad request.
	 */
	private void close(String reason) {
		closed = true;
		closeReason = reason;
		// The report goes out here only while the popup is showing; a request closed before its
		// reply is reported later from execute().
		if (popup != null && popup.isShowing()) {
			popup.close(reason);
			sendCloseReport();
		}
	}

	/**
	 * Log the closure of an ad.
	 */
	private void sendCloseReport() {
		// Without a transaction id nothing is enqueued and current is left unchanged.
		if (transactionId != null) {
			TransactionCloseCommand command = new TransactionCloseCommand(transactionId, closeReason);
	        KonectManager.getInstance().getDispatcher().enqueue(command, null, 1);
			// Another request may already be current, so only this request's own slot is cleared.
			if (current == this) {
				current = null;
			}
		}
	}
	
	/**
	 * Create a popup with the ad received from the server.
	 */
	private void showPopup(JSONObject result) {
		try {
			String url = result.getString("url");
			
			if (popup != null) {
				popup.hide();
			}
			
			popup = new PopupView(orientation, scene);
			
			if (result.has("transition_in_type")) {
				popup.setTransitionIn(PopupView.parseDirection(result.getString("transition_in_type")));
			}
			
			if (result.has("transition_out_type")) {
				popup.setTransitionOut(PopupView.parseDirection(result.getString("transition_out_type")));
			}
			
			if (result.has("transition_in_duration")) {
				// Seconds become milliseconds, for example 0.75 becomes 750.
				popup.setInDuration((long)(result.getDouble("transition_in_duration") * 1000));
			}
			
			if (result.has("transition_out_duration")) {
				popup.setOutDuration((long)(result.getDouble("transition_out_duration") * 1000));
			}
			
			if (result.has("transaction_id")) {
				popup.setTransactionId(result.getString("transaction_id"));
			}
			
			// Only the exact value "300x250" changes the size; any other value keeps 0x0 and the
			// full-size layouts.
			if (result.has("ad_size") && result.getString("ad_size").equals("300x250")) {
				popup.setWidth(300);
				popup.setHeight(250);
			}
			
			popup.show(KonectManager.getInstance().getContext(), url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
