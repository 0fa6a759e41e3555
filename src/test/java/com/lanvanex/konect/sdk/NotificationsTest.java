/*
 * Plays both Google's push service and Android around the notification side of the SDK. Pushed
 * intents go through the receiver, and the service is started by hand. The notification's tap
 * intent and the alarm's intent are pulled back out of their PendingIntents, and popups are found
 * among the added windows. startRequestedService is the hinge: it takes the next service start the
 * SDK asked for, fails unless it names KonectNotificationsService, and runs that service's first
 * command.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Jobs 7 to 10: remote push, notification tap, local notifications, push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends SdkTestBase {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Plays Android: starts the service with the intent the SDK asked to start, waiting for it. */
	private ServiceController<KonectNotificationsService> startRequestedService() throws InterruptedException {
		// A one-slot array lets the lambda keep the intent it polled; getNextStartedService
		// removes each intent it returns, so every call here consumes one start request.
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(KonectNotificationsService.class.getName(), started[0].getComponent().getClassName());
		// The service gets startId 1; the returned controller lets a test send more commands, as
		// the local-notification test does with startId 2.
		return Robolectric.buildService(KonectNotificationsService.class, started[0]).create().startCommand(0, 1);
	}

	/** Plays Google's push service: hands the intent to the receiver and starts the service. */
	private void push(Intent intent) throws InterruptedException {
		new KonectNotificationsReceiver().onReceive(app, intent);
		startRequestedService();
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		// The most recently posted notification; fails with an index error when none was posted.
		return all.get(all.size() - 1);
	}

	@Test
	public void remotePushShowsNotificationAndPopup() throws Exception {
		Buffer png = new Buffer();
		// A 20 by 10 PNG served at /thumb.png; its width of 20 later tells the downloaded bitmap
		// apart from whatever the icon held before.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
		replies.put("GET /thumb.png", new MockResponse().setBody(png));
		JSONObject message = new JSONObject().put("id", "n1").put("message", "hello").put("extra", "{\"k\":1}")
				.put("thumbnail", server.url("/thumb.png").toString());
		int before = windows().size();
		push(new Intent(RECEIVE).putExtra("from", KonectNotificationsAPI.getSenderId()).putExtra("message", message.toString()));
		// The push needs a second service start after the one that push played, and the
		// notification and popup are checked only after it.
		startRequestedService();

		Notification notification = lastNotification();
		assertEquals("Konect", shadowOf(notification).getContentTitle());
		assertEquals("hello", shadowOf(notification).getContentText());
		// Tapping the notification is expected to open AppLauncherActivity with the remote action
		// name and the push's id and extra as string extras.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppLauncherActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(KonectNotificationsService.remoteActionName, tap.getStringExtra("action"));
		assertEquals("n1", tap.getStringExtra("id"));
		assertEquals("{\"k\":1}", tap.getStringExtra("extra"));

		View popup = windows().get(before);
		assertEquals("Konect", ((TextView) find(popup, "com_lanvanex_konect_sdk_notification_popup_name")).getText().toString());
		assertEquals("hello", ((TextView) find(popup, "com_lanvanex_konect_sdk_notification_popup_text")).getText().toString());
		next("GET", "/thumb.png");
		ImageView thumbnail = find(popup, "com_lanvanex_konect_sdk_notification_popup_icon");
		// The icon is filled asynchronously, so the test waits until it holds the 20-pixel-wide
		// bitmap.
		idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 20);

		// The positive button removes the popup, starts an activity carrying the push id, and
		// leaves the service inactive.
		find(popup, "com_lanvanex_konect_sdk_popup_button_positive").performClick();
		assertFalse(windows().contains(popup));
		assertEquals("n1", shadowOf(app).getNextStartedActivity().getStringExtra("id"));
		assertFalse(KonectNotificationsService.isActive());
	}

	@Test
	public void imageRequestedWhileTheIdleTimerStopsIsStillLoaded() throws Exception {
		ImageCache cache = new ImageCache(app);
		List<String> loaded = new CopyOnWriteArrayList<String>();
		cache.requestImage(server.url("/a.png").toString(), (url, bitmap) -> loaded.add(url));
		next("GET", "/a.png");
		// The timer finds the queue empty and posts its stop to the main looper, which is not run yet.
		Thread.sleep(200);
		// This second request lands while that stop is pending and must still be fetched, so both
		// URLs reach the callback.
		cache.requestImage(server.url("/b.png").toString(), (url, bitmap) -> loaded.add(url));
		idleUntil(() -> loaded.size() == 2);
	}

	@Test
	public void pushFromAnotherSenderIsIgnored() throws Exception {
		push(new Intent(RECEIVE).putExtra("from", "someone else").putExtra("message", "{\"message\":\"x\"}"));
		// push has already played the one service start the receiver asked for; a push from
		// another sender must lead to no further start.
		Thread.sleep(300);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationTapStartsTheConfiguredActivityAndLaunchCallback() throws Exception {
		// Opened without extras, AppLauncherActivity forwards to the configured MainActivity.
		Activity bare = Robolectric.buildActivity(AppLauncherActivity.class, new Intent(app, AppLauncherActivity.class)).setup().get();
		assertEquals("com.lanvanex.konect.sdk.MainActivity", shadowOf(bare).getNextStartedActivity().getComponent().getClassName());

		Intent tap = new Intent(app, AppLauncherActivity.class).putExtra("action", KonectNotificationsService.remoteActionName)
				.putExtra("id", "n2").putExtra("message", "hi").putExtra("extra", "{\"a\":\"b\"}");
		// With a remote push's extras, it passes them on to that activity, here the id n2, and
		// finishes itself.
		ActivityController<AppLauncherActivity> controller = Robolectric.buildActivity(AppLauncherActivity.class, tap).setup();
		Activity launcher = controller.get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.lanvanex.konect.sdk.MainActivity", started.getComponent().getClassName());
		assertEquals("n2", started.getStringExtra("id"));
		assertTrue(launcher.isFinishing());

		// Feeding the launcher's intent to processIntent fires the launch callback with the
		// message and parsed extra, and logs a launch by push.
		KonectNotificationsAPI.processIntent(launcher.getIntent());
		idleFor(Duration.ofMillis(100));
		assertTrue(events.contains("launch n2 hi {\"a\":\"b\"}"));
		next("POST", "/logs/app_launch.by_schedule_push_notification");
	}

	@Test
	public void localNotificationFiresAtItsTime() throws Exception {
		Date at = new Date(System.currentTimeMillis() + 60000);
		KonectNotificationsAPI.scheduleLocalNotification("wake up", at, "daily");
		JSONObject logged = new JSONObject(form(next("POST", "/logs/local_notification")).get("json"));
		assertEquals("schedule", logged.getString("action"));
		assertEquals("daily", logged.getString("label"));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm is set for the exact millisecond asked for, 60 s ahead; scheduling is also
		// logged with action schedule and the label.
		assertEquals(at.getTime(), alarm.triggerAtTime);

		int before = windows().size();
		// Plays the alarm going off by handing the PendingIntent's saved intent to the receiver.
		new KonectLocalNotificationsReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		// The same notification again while the popup shows: the popup is reused.
		startRequestedService().startCommand(0, 2);
		assertEquals(before + 1, windows().size());
		assertEquals("wake up", shadowOf(lastNotification()).getContentText());
		// The negative button removes the one popup, and the service ends.
		find(windows().get(before), "com_lanvanex_konect_sdk_popup_button_negative").performClick();
		assertEquals(before, windows().size());
		assertFalse(KonectNotificationsService.isActive());
	}

	@Test
	public void cancelLocalNotificationOnlyForScheduledLabels() throws Exception {
		// Only a label that was scheduled cancels: "unknown" gives false and no request, while
		// "weekly" gives true and a cancel log, and leaves the daily alarm as the only one.
		assertFalse(KonectNotificationsAPI.cancelLocalNotification("unknown"));
		assertNothingSent();
		KonectNotificationsAPI.scheduleLocalNotification("later", new Date(System.currentTimeMillis() + 60000), "weekly");
		next("POST", "/logs/local_notification");
		KonectNotificationsAPI.scheduleLocalNotification("sooner", new Date(System.currentTimeMillis() + 30000), "daily");
		next("POST", "/logs/local_notification");
		assertTrue(KonectNotificationsAPI.cancelLocalNotification("weekly"));
		JSONObject canceled = new JSONObject(form(next("POST", "/logs/local_notification")).get("json"));
		assertEquals("cancel", canceled.getString("action"));
		assertEquals("weekly", canceled.getString("label"));
		assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}

	@Test
	public void pushRegistrationSendsTheIdToTheServer() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// With the push-service package installed, setupNotifications sends the REGISTER intent;
		// with one sender id, the comma-joined sender extra is that id alone.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		KonectNotificationsAPI.setupNotifications();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(KonectNotificationsAPI.getSenderId(), register.getStringExtra("sender"));

		push(new Intent(REGISTRATION).putExtra("registration_id", "reg1"));
		// A new registration id is sent in a PUT to the user with notifications enabled, and it is
		// also stored in PushPreferences.
		Map<String, String> fields = form(next("PUT", "/users/" + userId()));
		assertEquals("reg1", fields.get("notifications_id"));
		assertEquals("1", fields.get("notifications_enabled"));
		PushPreferences prefs = new PushPreferences(app);
		assertEquals("reg1", prefs.getRegistrationId());

		push(new Intent(REGISTRATION).putExtra("unregistered", "reg1"));
		// An unregistered reply clears the stored id; the test polls for this rather than checking
		// at once.
		idleUntil(() -> prefs.getRegistrationId().equals(""));
	}

	@Test
	public void deviceWithoutPushServiceReportsTheFailure() throws Exception {
		// Without that package, the device check fails; the failure becomes a crash report naming
		// the package, and no service is started.
		KonectNotificationsAPI.setupNotifications();
		idle();
		assertTrue(form(next("POST", "/logs/crash.report")).get("json").contains("com.google.android.gsf"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
