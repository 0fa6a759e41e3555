/*
 * Holds the process-wide singleton that configures the library from the fello_config XML resource
 * and owns the shared context, request tracker, preferences and command dispatcher. init must run
 * before the getters return anything but null. It stops early, leaving initialized false, when
 * ApplicationId or IsTest is missing or invalid. Work is submitted as commands through the
 * dispatcher, as sendEvent, setNotificationsEnabled and registerDevice do, and the notification
 * service calls init itself while initialized is still false.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KonectManager is the controller for this library
 * 
 */
class KonectManager {
	/**
	 * Set only at the very end of a successful init; the notification service reads it to decide
	 * whether to initialize.
	 */
	public static final AtomicBoolean initialized = new AtomicBoolean(false);

	private Context context;
	private RequestTracker session;
	private CommandService dispatcher;
	private PushPreferences prefs;
	private Handler handler = new Handler();
	private String launchPackage;
	private String launchActivityName;

	private KonectManager() {
		// Empty constructor
	}

	/**
	 * Holder idiom: the instance is built on first access from getInstance, and class loading
	 * ensures it is built once.
	 */
	private static class SingletonHolder {
		private static final KonectManager instance = new KonectManager();
	}

	/**
	 * Retrieve the singleton instance of KonectManager.
	 * 
	 * @return Instance of KonectManager, or null if it could not be created
	 */
	public static KonectManager getInstance() {
		try {
			return SingletonHolder.instance;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public void init(Context context) {
		this.context = context;

		// getResourceId reads the context assigned just above, so that assignment must come first.
		Map<String, String> config = XmlConfigReader.readConfig(this.context,
				getResourceId("fello_config", "xml"));
		
		String appId = config.get("ApplicationId");
		if (appId == null || appId.equals("")) {
			Log.d("FELLO", "Can not get config(ApplicationId)");
			return;
		}

		String isTest = config.get("IsTest");
		// IsTest must be exactly "true" or "false"; any other value, such as "TRUE", aborts init.
		if (isTest == null || isTest.equals("") || (!isTest.equals("true") && !isTest.equals("false"))) {
			Log.d("FELLO", "Can not get config(IsTest)");
			return;
		}
		
		String notificationLaunchActivityPackage = config.get("NotificationLaunchActivityPackage");
		String notificationLaunchActivityName = config.get("NotificationLaunchActivityName");
		String notificationTitle = config.get("NotificationTitle");
		String notificationIcon = config.get("NotificationIcon");

		// Created here so that crash reports posted later run on a Handler of the initializing
		// thread.
		CrashReporter.initHandler();

		String packageId = context.getPackageName();
		
		boolean test = isTest.equals("true");

		launchPackage = notificationLaunchActivityPackage;
		launchActivityName =notificationLaunchActivityName;

		KonectNotificationsService.setTitle(notificationTitle);

		// Without a NotificationIcon entry the icon id keeps its previous value, which is zero if
		// it was never set.
		if (notificationIcon != null && !notificationIcon.equals("")) {
			KonectNotificationsService.setIconResourceId(getResourceId(
					notificationIcon, "drawable"));
		}
		
		session = new RequestTracker();
		session.reset();

		prefs = new PushPreferences(this.context);

		// The test flag picks sandbox or production hosts for the API, log and ad endpoints.
		String host = test ? "http://sandbox.notify.example:9261" : "http://notification.notify.example:9261";
		String hostLog = test ? "http://sandbox.notify.example:9261" : "http://notification.notify.example:9261";
		String hostAd = test ? "http://sandbox.adserver.example:8000" : "http://ad.api.notify.example";
		KonectApiClient.setHosts(host, hostLog, hostAd);
		
		KonectApiClient.setAppId(appId);
		KonectApiClient.setPackageId(packageId);

		if (test) {
			Toast.makeText(this.context, "サンドボックスに接続", Toast.LENGTH_SHORT).show();
		}
		
		// Initialize the command dispatcher.
		dispatcher = new CommandService();
		// The dispatcher exists and is polling before initialized becomes true.
		dispatcher.startPolling();

		initialized.set(true);
	}

	/**
	 * Cancels pending requests and stops the dispatcher when init created them; only the session
	 * reference is cleared.
	 */
	@Override
	public void finalize() {
		if (session != null) {
			session.cancelAll();
			session = null;
		}

		if (dispatcher != null) {
			dispatcher.stop();
		}
	}

	public Context getContext() {
		return context;
	}

	public RequestTracker getSession() {
		return session;
	}

	public CommandService getDispatcher() {
		return dispatcher;
	}

	public PushPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Skips devices below API 8, then checks device and manifest support before choosing between a
	 * first registration and resending an existing id.
	 */
	public void registerDevice() {
		// API レベル 8 未満では登録しない
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return;
		}

		//通知の登録処理
		PushRegistrar.checkDevice(context);
		PushRegistrar.checkManifest(context);

		// 既に登録されている場合は登録しない
		String regId = PushRegistrar.getRegistrationId(context);
		// An empty id from PushRegistrar means the device is not registered yet; registration then
		// starts with the single SDK sender id.
		if (regId.equals("")) {
			String sdkSenderId = KonectNotificationsAPI.getSenderId();
			final String[] senderIds = { sdkSenderId };
			PushRegistrar.register(context, senderIds);
		} else {
			PushPreferences prefs = new PushPreferences(context.getApplicationContext());
			// 保存済みの有効な登録IDと異なる場合のみサーバーへ送信する
			if (!regId.equals(prefs.getValidRegistrationId())) {
				prefs.saveRegistrationId(regId);
				NotificationCommand command = new NotificationCommand(regId,
						prefs.isNotificationsEnabled());
				getInstance().getDispatcher().enqueue(command, null, 1);
			}
		}
	}

	/**
	 * Looks up a resource by name and type in the app's own package; Resources.getIdentifier
	 * returns 0 when nothing matches. It needs the context set by init.
	 */
	public static int getResourceId(String name, String defType) {
		Context context = getInstance().getAppContext();
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}
	
	public Context getAppContext() {
		return context.getApplicationContext();
	}

	public String getLaunchPackage() {
		return launchPackage;
	}

	public String getLaunchActivityName() {
		return launchActivityName;
	}

	/**
	 * 通知に関する設定を行います。
	 * 
	 * @param enabled 通知を有効にする場合はtrue、無効にするばあいはfalse
	 */
	public void setNotificationsEnabled(boolean enabled) {
		try{
			PushPreferences prefs = new PushPreferences(context);
			String deviceToken = prefs.getRegistrationId();
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("notifications_id", deviceToken);
			jsonObject.put("notify", enabled);

			// Queues a command carrying the saved registration id, empty if none was saved,
			// together with the requested flag.
			getDispatcher().enqueue(new NotificationCommand(deviceToken, enabled), null, 1);
		}catch(JSONException ex){
			CrashReporter.reportCrash(ex);
		}
	}

	/**
	 * notificationの設定状態を取得します。
	 * 
	 * @return 現在の通知設定が有効な場合はtrue、無効な場合はfalse
	 */
	public boolean isNotificationsEnabled() {
		PushPreferences prefs = new PushPreferences(context);
		return prefs.isNotificationsEnabled();
	}
	
	/**
	 * ログサーバにイベントを送ります。
	 * 
	 * @param tag タグとするイベント文字列
	 * @param record イベントのログデータ
	 */
	public void sendEvent(String tag, JSONObject record) {
		// Uses the singleton's dispatcher, which stays null until init has run.
		EventCommand command = new EventCommand(tag, record);
		getInstance().getDispatcher().enqueue(command, null, 1);
	}
	
	/**
	 * The ad switch is only stored locally and defaults to enabled.
	 */
	public void setAdEnabled(boolean enabled) {
		PushPreferences prefs = new PushPreferences(context);
		prefs.setAdEnabled(enabled);
	}
	
	public boolean isAdEnabled() {
		PushPreferences prefs = new PushPreferences(context);
		return prefs.isAdEnabled();
	}
}
