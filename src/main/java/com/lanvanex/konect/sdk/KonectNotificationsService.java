/*
 * Handles push and local notification intents. onStartCommand parses the JSON envelop extra and
 * then either shows a status-bar notification, optionally with a full-screen system-alert popup,
 * or, when the app is in front and unlocked, sends an ignore_schedule event for local ones. The
 * popup wakes the screen and disables the keyguard. dismissPopup tears it down, either from the
 * popup's buttons or when the last counted start is destroyed. Title and icon are static defaults
 * set by KonectManager.init, and registration callbacks are forwarded to KonectNotificationsAPI.
 */
package com.lanvanex.konect.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知を受信してステータスバーとポップアップに表示するサービス.
 * <p>
 * KonectNotificationsService#setTitle(String) および
 * KonectNotificationsService#setIconResourceId(int) にて通知の既定値を設定する.
 * </p>
 */
public class KonectNotificationsService extends BaseIntentService {

	/**
	 * Local actions are matched by prefix, so any action that extends localActionName also passes.
	 */
	static String remoteActionName = "com.lanvanex.konect.sdk.launch_from_remote_notification";
	static String localActionName = "com.lanvanex.konect.sdk.launch_from_local_notification";

	private WindowManager windowManager;
	private View popupView;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	private ImageViewTarget popupImageLoader;
	/**
	 * Shared by every instance and set from init; it stays zero until an icon is configured.
	 */
	private static int iconResourceId;
	private static String title;
	/**
	 * serviceCount counts starts plus incrementReferenceCount calls, and onDestroy dismisses the
	 * popup when it reaches zero; popupCount is the number of popups currently shown.
	 */
	private static AtomicInteger serviceCount = new AtomicInteger(0);
	private static AtomicInteger popupCount = new AtomicInteger(0);

	/**
	 * True while any popup added by this service is on screen.
	 */
	public static boolean isActive() {
		return popupCount.get() > 0;
	}

	public static void incrementReferenceCount() {
		serviceCount.incrementAndGet();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service can start before the app has initialized the library, so it initializes from
		// the application context first.
		if (!KonectManager.initialized.get()) {
			KonectManager.getInstance().init(getApplicationContext());
		}

		serviceCount.incrementAndGet();
		// The parent's result is returned for intents whose action is neither notification action.
		int parentResult = super.onStartCommand(intent, flags, startId);
		try {
			String action = intent.getAction();
			// Null actions, and actions that are neither the remote one nor start with the local
			// prefix, stop here; && binds tighter than ||.
			if (action == null || !action.equals(remoteActionName) && !action.startsWith(localActionName)) {
				return parentResult;
			}

			// 最前面のタスクが自アプリで、画面ロック中でなければアクティブとみなす
			boolean isActive = false;
			// Any failure during this check, such as an empty task list, counts the app as
			// inactive, so the notification is still shown.
			try {
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// getRunningTasks(1) asks only for the topmost task.
				List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
				ComponentName componentInfo = taskInfo.get(0).topActivity;
				String packageName = componentInfo.getPackageName();
				
				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
				
				String activityPackageName = getApplicationContext().getPackageName();
				if (isLocked || !packageName.equals(activityPackageName)) {
					isActive = false;
				} else {
					isActive = true;
				}
			} catch (Throwable e) {
				isActive = false;
			}

			// The envelop must be a JSON object with a message field; a missing message raises
			// JSONException, which is caught below.
			JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
			String thumbnailUrl = null;
			// An empty thumbnail string counts as absent and leaves thumbnailUrl null.
			if (envelop.has("thumbnail") && !envelop.getString("thumbnail").equals("")) {
				thumbnailUrl = envelop.getString("thumbnail");
			}
			String id = "";
			if (envelop.has("id")) {
				id = envelop.getString("id");
			}
			String extra = "";
			if (envelop.has("extra")) {
				extra = envelop.getString("extra");
			}

			String message = envelop.getString("message");

			boolean enableDialog = false;
			{
				Map<String, String> config = XmlConfigReader.readConfig(this,
						KonectManager.getResourceId("fello_config", "xml"));

				// Only the exact string "true" enables the popup; missing or malformed values are
				// logged and leave it off.
				String enableDialogString = config.get("EnableNotificationDialog");
				if (enableDialogString == null || enableDialogString.equals("") || (!enableDialogString.equals("true") && !enableDialogString.equals("false"))) {
					Log.d("FELLO", "Can not get config(EnableNotificationDialog)");
					enableDialog = false;
				} else {
					enableDialog = !enableDialogString.equals("false");
				}
			}

			// The notification and popup appear only when another app is in front or the screen is
			// locked.
			if (!isActive) {
				long when = System.currentTimeMillis();

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				// Uses the legacy Notification constructor; the fixed id 0 passed to notify below
				// replaces any earlier notification from this service.
				Notification notification = new Notification(iconResourceId, message, when);
				int requestCode = 0;

				Intent launchIntent = new Intent();

				boolean supportLauncher = true;

				String packageName = getApplicationContext().getPackageName();
				String className = "com.lanvanex.konect.sdk.AppLauncherActivity";

				try {
					// Class.forName checks whether the launcher activity exists in the app; if it
					// does not, the launch package and activity name read by init build the target
					// instead.
					Class.forName(className);
				} catch (ClassNotFoundException e) {
					supportLauncher = false;
				}

				if (supportLauncher) {
					launchIntent.setClassName(packageName, className);
					launchIntent.putExtra("action", intent.getAction());
					launchIntent.putExtra("id", id);
					launchIntent.putExtra("message", message);
					launchIntent.putExtra("extra", extra);
					launchIntent.putExtra("envelop", envelop.toString());
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					// Example: package com.foo and name Main give com.foo.Main, started as a
					// MAIN/LAUNCHER intent inside the app's own package.
					className = KonectManager.getInstance().getLaunchPackage() + "."
							+ KonectManager.getInstance().getLaunchActivityName();
					launchIntent.setClassName(packageName, className);
					launchIntent.setAction("android.intent.action.MAIN");
					launchIntent.addCategory("android.intent.category.LAUNCHER");
					launchIntent.putExtra("action", intent.getAction());
					launchIntent.putExtra("id", id);
					launchIntent.putExtra("message", message);
					launchIntent.putExtra("extra", extra);
					launchIntent.putExtra("envelop", envelop.toString());
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
				// replaces its extras with those of the latest notification.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, launchIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, title, message, pendingIntent);
				// FLAG_AUTO_CANCEL removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(0, notification);

				if (enableDialog) {
					// A full-screen translucent TYPE_SYSTEM_ALERT window, which Android allows
					// only with the SYSTEM_ALERT_WINDOW permission.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

					if (windowManager == null) {
						windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
					}
					// An existing popup is reused: only its image, texts and button handlers are
					// refreshed below, so a new notification replaces the content instead of
					// stacking windows.
					if (popupView == null) {
						// Counted once per popup, as dismissPopup uncounts it once.
						popupCount.incrementAndGet();
						LayoutInflater inflater = LayoutInflater.from(this);
						popupView = inflater.inflate(
								KonectManager.getResourceId("com_lanvanex_konect_sdk_notification_popup", "layout"),
								null);

						PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
						// ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
						// on briefly after release.
						wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
								"com_lanvanex_konect_sdk");
						wakeLock.acquire();

						// 2分後にウェイクロックを解放する
						Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								if (wakeLock.isHeld()) {
									wakeLock.release();
								}
								timer.cancel();
							}
						};
						// The task also cancels its own Timer, so the timer thread ends after its
						// single run.
						timer.schedule(task, 120000);

						KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
						boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
						// ロックがかかっている場合は背景を黒にする
						if (inKeyguardRestrictedInputMode) {
							View popupRoot = popupView.findViewById(KonectManager.getResourceId("com_lanvanex_konect_sdk_notification_popup", "id"));
							popupRoot.setBackgroundColor(Color.BLACK);
						}

						keyguardLock = keyguardManager.newKeyguardLock("com_lanvanex_konect_sdk");
						// The keyguard stays disabled until dismissPopup calls reenableKeyguard.
						keyguardLock.disableKeyguard();

						windowManager.addView(popupView, params);

						// Created once per popup window and bound to that window's icon view.
						popupImageLoader = new ImageViewTarget();
						popupImageLoader.imageView = (ImageView) popupView.findViewById(KonectManager.getResourceId(
								"com_lanvanex_konect_sdk_notification_popup_icon", "id"));
					}

					ImageCache cache = new ImageCache(this);
					// thumbnailUrl is null here when the envelop had no usable thumbnail.
					popupImageLoader.load(cache, thumbnailUrl, iconResourceId);

					TextView name = ((TextView) popupView.findViewById(KonectManager.getResourceId(
							"com_lanvanex_konect_sdk_notification_popup_name", "id")));
					name.setText(title);

					TextView text = ((TextView) popupView.findViewById(KonectManager.getResourceId(
							"com_lanvanex_konect_sdk_notification_popup_text", "id")));
					text.setText(message);

					Button buttonPositive = ((Button) popupView.findViewById(KonectManager.getResourceId(
							"com_lanvanex_konect_sdk_popup_button_positive", "id")));
					// The listener captures this notification's launchIntent, so a reused popup
					// opens the latest one; it stores the intent for KonectNotificationsAPI before
					// starting it.
					buttonPositive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							KonectNotificationsAPI.storeLaunchIntent(launchIntent);
							startActivity(launchIntent);
							dismissPopup();
						}
					});

					Button buttonCancel = ((Button) popupView.findViewById(KonectManager.getResourceId(
							"com_lanvanex_konect_sdk_popup_button_negative", "id")));
					buttonCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissPopup();
						}
					});
				}
			} else {
				// In front and unlocked: remote notifications are dropped, while local ones log an
				// ignore_schedule event.
				if (action.startsWith(localActionName)) {
					// Copying through toString keeps the added action key out of envelop itself.
					JSONObject param = new JSONObject(envelop.toString());
					param.put("action", "ignore_schedule");
					KonectManager.getInstance().sendEvent("local_notification", param);
				}
			}
		} catch (java.lang.NullPointerException e) {
			// A null anywhere above ends handling quietly with START_NOT_STICKY.
			CrashReporter.ignore(null);
			return Service.START_NOT_STICKY;
		} catch (JSONException e) {
			CrashReporter.ignore(null);
			e.printStackTrace();
		}
		// Notification actions end with START_NOT_STICKY, so the system does not recreate the
		// service to redeliver them after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the destroy that brings the count to zero dismisses the popup; extra starts or
		// incrementReferenceCount calls keep it up.
		if (serviceCount.decrementAndGet() == 0) {
			dismissPopup();
		}
	}

	public static void setIconResourceId(int iconResourceId) {
		KonectNotificationsService.iconResourceId = iconResourceId;
	}

	public static int getIconResourceId() {
		return iconResourceId;
	}

	public static void setTitle(String title) {
		KonectNotificationsService.title = title;
	}

	public static String getTitle() {
		return title;
	}

	/**
	 * Releases the wake lock, restores the keyguard and removes the window; clearing popupView
	 * lets the next notification build a fresh popup.
	 */
	private void dismissPopup() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		if (windowManager != null && popupView != null) {
			windowManager.removeView(popupView);
			popupView = null;
			popupCount.decrementAndGet();
		}
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// A single sender id from KonectNotificationsAPI, the same one registerDevice uses.
		String sdkSenderId = KonectNotificationsAPI.getSenderId();
		final String[] senderIds = { sdkSenderId };
		return senderIds;
	}

	/**
	 * Registration errors are ignored.
	 */
	@Override
	protected void onError(Context context, String errorId) {
	}

	/**
	 * Messages, registration and unregistration are each forwarded to KonectNotificationsAPI.
	 */
	@Override
	protected void processMessage(Context context, Intent intent) {
		KonectNotificationsAPI.processNotifications(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		KonectNotificationsAPI.onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		KonectNotificationsAPI.onUnregistered(context, registrationId);
	}
}
