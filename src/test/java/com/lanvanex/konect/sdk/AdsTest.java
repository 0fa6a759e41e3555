/*
 * Drives the interstitial ad flow end to end against the mock server. Each test queues a delivery
 * reply and calls the public API. It then plays the parts Android would, finishing the WebView
 * page and running the slide animations by hand. The helpers build on one another, replyAd feeding
 * loadAd and loadAd feeding showAd, so most tests start from an ad already on screen. Assertions
 * read the recorded requests, the added windows and the callback's event strings, whose last entry
 * is the most recent ad event.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Jobs 2 to 6: interstitial, cancel, closes, quit and launch ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends SdkTestBase {
	private static final String DELIVERIES = "/1.0/deliveries/";

	/** Plays the renderer: runs the animation from its start to past its end. */
	private static void play(Animation animation, boolean toEnd) {
		// The first getTransformation call fixes the start time at 0; asking again at 60000 ms
		// lies past the animation's end, so it finishes and its listener hears the end.
		animation.getTransformation(0, new Transformation());
		if (toEnd) {
			animation.getTransformation(60000, new Transformation());
		}
	}

	private void replyAd(String transactionId, String size) {
		replies.put("POST " + DELIVERIES, new MockResponse().setBody("{\"transaction_id\":\"" + transactionId
				+ "\",\"url\":\"http://ads.test/" + transactionId + "\",\"ad_size\":\"" + size + "\"}"));
	}

	/** Requests the default interstitial and plays the browser up to the impression; returns the popup. */
	private View loadAd(String transactionId) throws Exception {
		replyAd(transactionId, "cb_mobile");
		// Windows are listed oldest first, so the popup is the first one added after this count.
		int before = windows().size();
		KonectNotificationsAPI.beginInterstitial(null);
		next("POST", DELIVERIES);
		idleUntil(() -> events.contains("complete interstitial_default true"));
		View popup = windows().get(before);
		WebView webView = find(popup, "com_lanvanex_konect_sdk_webview");
		// Finishing the page is what sends the impression PUT and makes the popup visible, as the
		// first test below checks.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://ads.test/" + transactionId);
		next("PUT", DELIVERIES + transactionId);
		return popup;
	}

	/** loadAd, then plays the slide-in to its end. */
	private View showAd(String transactionId) throws Exception {
		View popup = loadAd(transactionId);
		play(((ViewFlipper) find(popup, "com_lanvanex_konect_sdk_flipper")).getInAnimation(), true);
		return popup;
	}

	@Test
	public void interstitialShowsTheAdAndReportsTheImpression() throws Exception {
		replyAd("t1", "300x250");
		KonectNotificationsAPI.beginInterstitial("a b");
		Map<String, String> fields = form(next("POST", DELIVERIES));
		// The space in "a b" reaches the server and the callback as a plus; form has already
		// URL-decoded the body, so the plus was sent encoded.
		assertEquals("interstitial_custom_a+b", fields.get("scene"));
		assertEquals("YOUR_APPLICATION_ID", fields.get("app_id"));
		assertEquals("0", fields.get("google_play_available"));
		idleUntil(() -> events.contains("complete interstitial_custom_a+b true"));

		View popup = windows().get(windows().size() - 1);
		WebView webView = find(popup, "com_lanvanex_konect_sdk_webview");
		assertEquals("http://ads.test/t1", shadowOf(webView).getLastLoadedUrl());
		// Size "300x250" gives the WebView a width of 300.
		assertEquals(300, webView.getLayoutParams().width);
		// Until the page finishes, the popup is in place but INVISIBLE, so a half-loaded ad is not
		// seen.
		assertEquals(View.INVISIBLE, popup.getVisibility());

		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://ads.test/t1");
		assertEquals("{\"displayed\":\"1\"}", next("PUT", DELIVERIES + "t1").getBody().readUtf8());
		assertEquals(View.VISIBLE, popup.getVisibility());
		play(((ViewFlipper) find(popup, "com_lanvanex_konect_sdk_flipper")).getInAnimation(), true);
		// The show event comes only once the slide-in has ended, so it is the last event here.
		assertEquals("show interstitial_custom_a+b", events.get(events.size() - 1));
	}

	@Test
	public void serverErrorOrNonJsonBodyShowsNoPopup() throws Exception {
		int before = windows().size();
		// Two failing replies: status 500 with a JSON body, then status 200 with a body that is
		// not JSON; each must complete with shown false and add no window.
		replies.put("POST " + DELIVERIES, new MockResponse().setResponseCode(500).setBody("{}"));
		KonectNotificationsAPI.beginInterstitial("x");
		idleUntil(() -> events.contains("complete interstitial_custom_x false"));
		replies.put("POST " + DELIVERIES, new MockResponse().setBody("<html>"));
		KonectNotificationsAPI.beginInterstitial("y");
		idleUntil(() -> events.contains("complete interstitial_custom_y false"));
		assertEquals(before, windows().size());
	}

	@Test
	public void cancelRemovesTheShownAd() throws Exception {
		View popup = showAd("t2");
		KonectNotificationsAPI.cancelInterstitial();
		assertFalse(windows().contains(popup));
		assertEquals("close interstitial_default developer", events.get(events.size() - 1));
		// Cancelling is reported to the server for the same delivery, with canceled "1" and the
		// same reason "developer" as the close event.
		JSONObject body = new JSONObject(next("PUT", DELIVERIES + "t2").getBody().readUtf8());
		assertEquals("1", body.getString("canceled"));
		assertEquals("developer", body.getString("reason"));
	}

	@Test
	public void cancelInFlightReportsTheLateReplyInsteadOfShowingIt() throws Exception {
		int before = windows().size();
		replyAd("t3", "cb_mobile");
		KonectNotificationsAPI.beginInterstitial(null);
		// Cancel comes before the server has replied; the late reply still completes as shown, yet
		// it is reported with reason developer and never becomes a window.
		KonectNotificationsAPI.cancelInterstitial();
		next("POST", DELIVERIES);
		idleUntil(() -> events.contains("complete interstitial_default true"));
		assertEquals("developer", new JSONObject(next("PUT", DELIVERIES + "t3").getBody().readUtf8()).getString("reason"));
		assertEquals(before, windows().size());
	}

	@Test
	public void closeButtonSlidesOutAndIgnoresTapsDuringSlides() throws Exception {
		View popup = loadAd("t4");
		ViewFlipper flipper = find(popup, "com_lanvanex_konect_sdk_flipper");
		// With the slide-in half played, a tap must not start the slide-out, so the out animation
		// stays null.
		play(flipper.getInAnimation(), false);
		View close = find(popup, "com_lanvanex_konect_sdk_popup_button_negative");
		close.performClick();
		assertNull(flipper.getOutAnimation());
		play(flipper.getInAnimation(), true);

		close.performClick();
		Animation slideOut = flipper.getOutAnimation();
		// A second tap during the slide-out leaves the same animation object in place, so the
		// slide-out is not restarted.
		play(slideOut, false);
		close.performClick();
		assertEquals(slideOut, flipper.getOutAnimation());
		play(slideOut, true);
		assertFalse(windows().contains(popup));
		// The window is already gone, but the close event is checked only after 600 ms more of
		// main-looper time.
		idleFor(Duration.ofMillis(600));
		assertEquals("close interstitial_default user", events.get(events.size() - 1));
	}

	@Test
	public void backKeyPressesTheCloseButton() throws Exception {
		View popup = showAd("t5");
		// Both halves of a back press are sent; the popup then slides out and closes with reason
		// user, like the close button.
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		play(((ViewFlipper) find(popup, "com_lanvanex_konect_sdk_flipper")).getOutAnimation(), true);
		idleFor(Duration.ofMillis(600));
		assertFalse(windows().contains(popup));
		assertEquals("close interstitial_default user", events.get(events.size() - 1));
	}

	@Test
	public void outerLinkOpensOutsideAndPlainLinkStaysInside() throws Exception {
		View popup = showAd("t6");
		WebView webView = find(popup, "com_lanvanex_konect_sdk_webview");
		// A plain link returns false and loads inside the WebView; one carrying outerlink=true
		// returns true, opens in an ACTION_VIEW activity and closes the ad with reason open_ad.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://ads.test/next?a=1"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://shop.test/?outerlink=true"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.test/?outerlink=true", opened.getDataString());
		assertFalse(windows().contains(popup));
		assertEquals("close interstitial_default open_ad", events.get(events.size() - 1));
	}

	@Test
	public void rotationClosesTheAd() throws Exception {
		View popup = showAd("t7");
		ShadowDisplay display = shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay());
		display.setRotation(Surface.ROTATION_90);
		try {
			idleUntil(() -> events.contains("close interstitial_default rotate"));
			assertFalse(windows().contains(popup));
		} finally {
			display.setRotation(Surface.ROTATION_0);
		}
	}

	@Test
	public void newerAdOvertakesTheShownOne() throws Exception {
		View popup = showAd("t8");
		replyAd("t9", "cb_mobile");
		// Beginning a new ad while one shows removes the old popup at once, before any reply, with
		// reason overtaken in both the event and its PUT; the new request still completes.
		KonectNotificationsAPI.beginInterstitial("next");
		assertFalse(windows().contains(popup));
		assertEquals("close interstitial_default overtaken", events.get(events.size() - 1));
		assertEquals("overtaken", new JSONObject(next("PUT", DELIVERIES + "t8").getBody().readUtf8()).getString("reason"));
		idleUntil(() -> events.contains("complete interstitial_custom_next true"));
	}

	@Test
	public void quitPopupAsksBeforeTheQuitAd() throws Exception {
		int before = windows().size();
		KonectNotificationsAPI.beginQuit(true);
		KonectNotificationsAPI.beginQuit(true);
		// Two quit calls in a row add only one quit popup.
		assertEquals(before + 1, windows().size());
		View quit = windows().get(before);
		find(quit, "com_lanvanex_konect_sdk_popup_button_negative").performClick();
		assertEquals(before, windows().size());
		// The negative button closes the quit popup without asking for an ad; the positive one
		// below closes it and requests the quit scene, and beginQuit(false) requests it with no
		// popup.
		assertNothingSent();

		KonectNotificationsAPI.beginQuit(true);
		find(windows().get(before), "com_lanvanex_konect_sdk_popup_button_positive").performClick();
		assertEquals(before, windows().size());
		assertEquals("quit", form(next("POST", DELIVERIES)).get("scene"));

		KonectNotificationsAPI.beginQuit(false);
		assertEquals("quit", form(next("POST", DELIVERIES)).get("scene"));
		assertEquals(before, windows().size());
	}

	private void launch() {
		KonectNotificationsAPI.processIntent(new Intent());
		idleFor(Duration.ofMillis(100));
	}

	@Test
	public void launchLogsAndRequestsTheLaunchAdThenResume() throws Exception {
		// firstLaunch is a private static, so it is set by reflection to make the next launch
		// count as the first, whatever earlier tests in the same JVM did.
		Field firstLaunch = KonectNotificationsAPI.class.getDeclaredField("firstLaunch");
		firstLaunch.setAccessible(true);
		firstLaunch.set(null, true);
		launch();
		next("POST", "/logs/app_launch");
		assertEquals("launch", form(next("POST", DELIVERIES)).get("scene"));
		launch();
		assertEquals("resume", form(next("POST", DELIVERIES)).get("scene"));

		KonectNotificationsAPI.storeLaunchIntent(new Intent().putExtra("action", KonectNotificationsService.remoteActionName)
				.putExtra("id", "n1").putExtra("message", "hello").putExtra("extra", "{\"k\":1}"));
		// With a stored push launch intent, the launch is logged under
		// by_schedule_push_notification with the push id, ",launch_by_push_notification" is
		// appended to the scene, and the callback gets id, message and the extra parsed as JSON.
		launch();
		JSONObject logged = new JSONObject(form(next("POST", "/logs/app_launch.by_schedule_push_notification")).get("json"));
		assertEquals("n1", logged.getString("id"));
		assertEquals("resume,launch_by_push_notification", form(next("POST", DELIVERIES)).get("scene"));
		assertTrue(events.contains("launch n1 hello {\"k\":1}"));
	}

	@Test
	public void launchFromLocalNotificationAndItsFaults() throws Exception {
		// A local notification's action is localActionName with its label appended, here "_daily";
		// the label inside the envelop extra is what gets logged.
		String action = KonectNotificationsService.localActionName + "_daily";
		KonectNotificationsAPI.storeLaunchIntent(new Intent().putExtra("action", action).putExtra("envelop", "{\"label\":\"daily\"}"));
		launch();
		assertEquals("daily", new JSONObject(form(next("POST", "/logs/app_launch.by_schedule_local_notification")).get("json")).getString("label"));
		assertTrue(form(next("POST", DELIVERIES)).get("scene").endsWith(",launch_by_local_notification"));

		// An envelop that is not JSON yields a crash report instead of the launch log.
		KonectNotificationsAPI.storeLaunchIntent(new Intent().putExtra("action", action).putExtra("envelop", "not json"));
		launch();
		next("POST", "/logs/crash.report");

		KonectNotificationsAPI.processIntent(new Intent());
		// processIntent followed by a configuration-change broadcast is expected to send no
		// request at all within half a second.
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idleFor(Duration.ofMillis(100));
		assertNothingSent();
	}
}
