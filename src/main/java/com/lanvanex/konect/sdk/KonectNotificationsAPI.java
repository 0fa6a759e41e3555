package com.lanvanex.konect.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static API of the SDK. All methods are static, but you should call {@link #initialize(Context, IKonectNotificationsCallback)}
 * to initialize API before other methods.
 * 
 */
public class KonectNotificationsAPI {
	/**
	 * Stays true until handleLaunchIntent first completes without error; it picks the "launch" or
	 * the "resume" ad scenes.
	 */
	private static boolean firstLaunch = true;
	private static Intent pendingLaunchIntent = null;
	static boolean configChanged = false;
	static BroadcastReceiver configChangeReceiver = null;

	/**
	 * Initialize API. This method must be called before other methods.
	 * 
	 * @param context
	 *            application context.
	 * @param callback
	 *            callback to receive notifications about push notification launch and ads
	 *            {@link IKonectNotificationsCallback}
	 */
	public static void initialize(Context context, IKonectNotificationsCallback callback) {
		try {
			KonectEventListener asyncCallback = new NotificationsListenerAdapter(callback);
			ProviderRegistry.setCallback(asyncCallback);
			KonectManager.getInstance().init(context);

			// The receiver sets configChanged so that a launch posted by processIntent is dropped
			// when it was caused by a configuration change.
			configChangeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
						configChanged = true;
					}
				}
			};

			// Register configuration change receiver.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			context.registerReceiver(configChangeReceiver, filter);
		} catch (Throwable t) {
			// Any failure during setup is reported rather than thrown into the host app.
			CrashReporter.reportCrash(t);
		}
	}

	protected static void storeLaunchIntent(Intent launchIntent) {
		pendingLaunchIntent = launchIntent;
	}

	/**
	 * Requests an interstitial ad.
	 * <p>The tag is URL-encoded and cut to 30 characters.</p>
	 * Examples: <code><pre>
	 * 	KonectNotificationsAPI.beginInterstitial(null); //return default interstitial
	 * 	KonectNotificationsAPI.beginInterstitial("my"); //return interstitial identified by tag my
	 * </pre></code>
	 * 
	 * @param tag
	 *            Tag of the interstitial, or null for the default interstitial.
	 */
	public static void beginInterstitial(String tag) {
		if (tag != null) {
			try {
				String raw = tag;
				tag = URLEncoder.encode(raw, "UTF-8");
				// The cut is made after encoding, so escapes count toward the 30 characters: "a b"
				// becomes "a+b", and one non-ASCII character can take 9. Whole characters are cut,
				// so no escape is split.
				for (int end = raw.length(); tag.length() > 30; ) {
					end = raw.offsetByCodePoints(end, -1);
					tag = URLEncoder.encode(raw.substring(0, end), "UTF-8");
				}
				requestAd(KonectNotificationsAPI.AD_SCENE_INTERSTITIAL_CUSTOM_PREFIX + tag);
			} catch (UnsupportedEncodingException e) {
				// If this exception is thrown, no ad is requested and no callback fires.
				e.printStackTrace();
			}
		} else {
			requestAd(KonectNotificationsAPI.AD_SCENE_INTERSTITIAL_DEFAULT);
		}
	}
	
	/**
	 * Cancel the current interstitial request.
	 */
	public static void cancelInterstitial() {
		AdRequest.cancelCurrent();
	}	
	
	/**
	 * Call it before you quit from the application.
	 * @param show true to show the quit popup, otherwise the quit ad is requested directly.
	 */
	public static void beginQuit(boolean show) {
		if (show) {
			QuitConfirmPopup.show();
		} else {
			requestAd(KonectNotificationsAPI.AD_SCENE_QUIT);
		}
	}

	/**
	 * When ads are disabled or the notifications service is active, shown=false is reported at
	 * once, so the caller always gets onCompleteAdRequest.
	 */
	static void requestAd(String scene) {
		if (!isAdEnabled()) {
			KonectEventListener callback = ProviderRegistry.getCallback();
			callback.onCompleteAdRequest(scene, false);
			return;
		}
		if (KonectNotificationsService.isActive()) {
			KonectEventListener callback = ProviderRegistry.getCallback();
			callback.onCompleteAdRequest(scene, false);
			return;
		}
		WindowManager wm = (WindowManager) KonectManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// The size is read from the default display when the request is made.
		AdRequest command = new AdRequest(scene, disp.getWidth(), disp.getHeight());
		KonectManager.getInstance().getDispatcher().enqueue(command, null, 1);
	}
	

	/**
	 * Call this method from your broadcast receiver onRegistered method.
	 * 
	 * @param context
	 *            Receiver context with which receiver is running
	 * @param registrationId
	 *            New registration id
	 */
	public static void onRegistered(Context context, String registrationId) {
		// Before initialization the call is ignored.
		if (!KonectManager.initialized.get()) return;

		try {
			PushPreferences prefs = new PushPreferences(context);
			// The command is sent only when the id differs from the saved one, so repeating a
			// registration sends nothing. A null id throws and is reported.
			if (!registrationId.equals(prefs.getValidRegistrationId())) {
				prefs.saveRegistrationId(registrationId);
				NotificationCommand command = new NotificationCommand(registrationId, true);
				KonectManager.getInstance().getDispatcher().enqueue(command, null, 1);
			}
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
	}

	/**
	 * Call this method from your broadcast receiver onUnregistered method.
	 * 
	 * @param context
	 *            Context of receiver which handle unregistered event.
	 * @param registrationId
	 *            Unregistered id.
	 */
	public static void onUnregistered(Context context, String registrationId) {
		if (!KonectManager.initialized.get()) return;
		
		try {
			PushPreferences prefs = new PushPreferences(context);
			// The stored id is cleared whatever registrationId is.
			prefs.saveRegistrationId(null);
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}

	}
	
	
	/**
	 * Senderid which must be passed to registration intent of push notifications.
	 * @return senderid
	 */
	public static String getSenderId() {
		return "YOUR_GCM_SENDER_ID";
	}

	
	/**
	 * This method register for push notifications.
	 * 
	 */
	public static void setupNotifications() {
		if (!KonectManager.initialized.get()) return;
		
		try {
			KonectManager.getInstance().registerDevice();
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
	}

	/**
	 * Allow using ads in fello SDK.
	 * @param adEnabled set true to show ads.
	 */
	public static void setAdEnabled(boolean adEnabled) {
		try {
			KonectManager.getInstance().setAdEnabled(adEnabled);
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
	}
	

	/**
	 * Check is ad allowed by fello SDK.
	 */
	public static boolean isAdEnabled() {
		// Returns false if the manager throws, so an error counts as ads disabled.
		boolean result = false;
		try {
			result = KonectManager.getInstance().isAdEnabled();
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
		return result;
	}
	
	
	/**
	 * Allow using notifications in fello SDK.
	 * @param notificationsEnabled set true to enable notifications.
	 */
	public static void setNotificationsEnabled(boolean notificationsEnabled) {
		try {
			KonectManager.getInstance().setNotificationsEnabled(notificationsEnabled);
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
	}	
	

	/**
	 * Check is notifications enabled.
	 */
	public static boolean isNotificationsEnabled() {
		// Returns false if the manager throws.
		boolean result = false;
		try {
			result = KonectManager.getInstance().isNotificationsEnabled(); 
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
		return result;
	}	
	
	// scene name for interstitial
	public static final String AD_SCENE_INTERSTITIAL_DEFAULT = "interstitial_default";
	public static final String AD_SCENE_INTERSTITIAL_CUSTOM_PREFIX = "interstitial_custom_";
	public static final String AD_SCENE_QUIT = "quit";
	public static final String AD_SCENE_LAUNCH = "launch";
	public static final String AD_SCENE_RESUME = "resume";
	/**
	 * Notification launches combine scenes with a comma, e.g.
	 * "launch,launch_by_push_notification".
	 */
	public static final String AD_SCENE_LAUNCH_BY_REMOTEPUSH = "launch_by_push_notification";
	public static final String AD_SCENE_LAUNCH_BY_LOCALPUSH = "launch_by_local_notification";
	
	public static final String AD_CLOSE_REASON_BY_USER = "user";
	public static final String AD_CLOSE_REASON_BY_DEVELOPER = "developer";
	public static final String AD_CLOSE_REASON_OVERTAKEN = "overtaken";
	public static final String AD_CLOSE_REASON_ROTATE_DEVICE = "rotate";
	public static final String AD_CLOSE_REASON_BY_OPEN_AD = "open_ad";	

	
	/**
	 * Process launch. Handles the stored launch intent after a short delay unless the configuration changed meanwhile.
	 * @param newIntent new intent of your launch Activity
	 */
	public static void processIntent(Intent newIntent) {
		if (!KonectManager.initialized.get()) return;
		// Reset before posting, so a configuration change that arrives within the 100 ms delay
		// skips handling. The Handler uses the calling thread's Looper, so call this from a thread
		// that has one.
		configChanged = false;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!KonectNotificationsAPI.configChanged) {
					handleLaunchIntent();
				}
			}
		}, 100);

	}
	
	private static void handleLaunchIntent() {
		try {
			boolean launchByPushNotification = false;
			boolean launchByLocalNotification = false;
			Intent launchIntent;
			if (pendingLaunchIntent != null) {
				launchIntent = pendingLaunchIntent;
			} else {
				launchIntent = new Intent();
			}
			// The stored intent is used once; a later launch without a new one counts as a plain
			// launch.
			pendingLaunchIntent = null;
			String action = launchIntent.getStringExtra("action");
			if (action != null && action.equals(KonectNotificationsService.remoteActionName)) {
				launchByPushNotification = true;
				KonectEventListener callback = ProviderRegistry.getCallback();
				String id = launchIntent.getStringExtra("id");
				String message = launchIntent.getStringExtra("message");
				JSONObject extra = null;
				JSONObject param = new JSONObject();
				try {
					param.put("id", id);
					if (launchIntent.hasExtra("extra")) {
						extra = new JSONObject(launchIntent.getStringExtra("extra"));
					}
				} catch (JSONException e) {
				}
				// The event is sent before the app callback.
				sendEvent("app_launch.by_schedule_push_notification", param);
				callback.onLaunchFromNotification(id, message, extra);
			} else if (action != null && action.startsWith(KonectNotificationsService.localActionName)) {
				launchByLocalNotification = true;
				// A missing or malformed envelope throws to the outer catch. Then no ad is
				// requested and firstLaunch keeps its value.
				JSONObject envelop = new JSONObject(launchIntent.getStringExtra("envelop"));
				sendEvent("app_launch.by_schedule_local_notification", envelop);
			}

			if (launchByPushNotification) {
				if (firstLaunch) {
					requestAd(AD_SCENE_LAUNCH + "," + AD_SCENE_LAUNCH_BY_REMOTEPUSH);
				} else {
					requestAd(AD_SCENE_RESUME + "," + AD_SCENE_LAUNCH_BY_REMOTEPUSH);
				}
			} else if (launchByLocalNotification){
				if (firstLaunch) {
					requestAd(AD_SCENE_LAUNCH + "," + AD_SCENE_LAUNCH_BY_LOCALPUSH);
				} else {
					requestAd(AD_SCENE_RESUME + "," + AD_SCENE_LAUNCH_BY_LOCALPUSH);
				}
			}
			else {
				sendEvent("app_launch", null);
				if (firstLaunch) {
					requestAd(AD_SCENE_LAUNCH);
				} else {
					requestAd(AD_SCENE_RESUME);
				}
			}
			// Reached only when no exception was thrown.
			firstLaunch = false;
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
	}

	private static void sendEvent(String eventId, JSONObject param) {
		KonectManager.getInstance().sendEvent(eventId, param);
	}
	
	/**
	 * Gcm Receiver should call this method in onMessage method. Messages from the SDK sender are passed to the notifications service.
	 * 
	 * @param context
	 *            Receiver context
	 * @param message
	 *            Message intent
	 * @return always false
	 */
	public static boolean processNotifications(Context context, Intent message) {
		if (!KonectManager.initialized.get()) return false;

		boolean processed = false;
		try {
			String fromId = message.getStringExtra("from");

			// Only messages whose "from" matches the sender id are forwarded. Their "message"
			// extra becomes the service's "envelop".
			boolean isSdkNotification = getSenderId().equals(fromId);
			if (isSdkNotification) {
				Context appContext = context.getApplicationContext();
				Intent msgIntent = new Intent(appContext, KonectNotificationsService.class);
				msgIntent.setAction(KonectNotificationsService.remoteActionName);
				msgIntent.putExtra("envelop", message.getStringExtra("message"));
				appContext.startService(msgIntent);
			}
		} catch (Throwable t) {
			CrashReporter.reportCrash(t);
		}
		return processed;
	}

	
	/**
	 * Schedule local notification. A notification scheduled earlier with the same label is canceled.
	 * @param text text of notification
	 * @param date date of scheduling
	 * @param label unique label to identify this notification among others.
	 */
	public static void scheduleLocalNotification(String text, Date date, String label) {
		Context context = KonectManager.getInstance().getContext().getApplicationContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		JSONObject envelop = new JSONObject();
		try {
			envelop.put("label", label);
			// Milliseconds become whole seconds: 1,700,000,000,500 gives 1,700,000,000.
			envelop.put("scheduled_at", date.getTime() / 1000);
			envelop.put("schedule_id", UUID.randomUUID().toString());
			// Runs first, so the cancel event for an earlier alarm with this label is sent before
			// the schedule event.
			cancelLocalNotification(label);
			// The logged copy gets "action" but not the text; the stored envelope gets "message"
			// but not "action".
			JSONObject copy = new JSONObject(envelop.toString());
			copy.put("action", "schedule");
			sendEvent("local_notification", copy);
			
			envelop.put("message", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(context, KonectLocalNotificationsReceiver.class);
		// Alarms share request code 1. The label in the action gives each label its own
		// PendingIntent.
		intent.setAction(KonectNotificationsService.localActionName + "_" + label);
		intent.putExtra("message", text);
		String s = envelop.toString();
		intent.putExtra("envelop", s);

		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this label, so the new
		// extras take effect.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
		
		PushPreferences prefs = new PushPreferences(context);
		// One envelope is stored per label; a schedule overwrites only its own label's.
		prefs.saveEnvelop(label, s);		
	}
	
	static void cancelPendingAction(String action) {
		Context context = KonectManager.getInstance().getContext().getApplicationContext();
		Intent intent = new Intent(context, KonectLocalNotificationsReceiver.class);
		intent.setAction(action);
		// FLAG_NO_CREATE returns null when no match exists, so nothing is created just to be
		// canceled.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) pi.cancel();
	}
	

	/**
	 * Cancel schedule notification with label.
	 * @param label label of the notification
	 * @return true if notification was found and canceled.
	 */
	public static boolean cancelLocalNotification(String label) {
		Context context = KonectManager.getInstance().getContext().getApplicationContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, KonectLocalNotificationsReceiver.class);
		intent.setAction(KonectNotificationsService.localActionName + "_" + label);
		// The intent must match the scheduled one in class, action and request code 1, or the
		// lookup returns null.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			pi.cancel();
			am.cancel(pi);
			try {
				PushPreferences prefs = new PushPreferences(context);
				String record = prefs.getEnvelop(label);
				// The alarm is already canceled at this point, but with no stored envelope the
				// result is false and no event is sent.
				if (record == null) {
					return false;
				}
				
				JSONObject envelop = new JSONObject(record);
				envelop.put("action", "cancel");
				sendEvent("local_notification", envelop);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
