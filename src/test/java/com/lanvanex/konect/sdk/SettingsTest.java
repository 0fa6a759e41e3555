/*
 * Checks initialize and the settings calls against the mock server, each test starting from the
 * SDK that SdkTestBase has already initialized. It covers the config reader, calls made while the
 * SDK counts as uninitialized, settings stored only after the server agrees, and exceptions inside
 * the SDK turned into crash reports.
 */
package com.lanvanex.konect.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * Jobs 1, 11, 12 and 13: initialize, the notification and ad settings, crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SdkTestBase {

	@Test
	public void initializeReadsConfigAndShowsSandboxToast() throws Exception {
		// The toast is the one initialize showed during startSdk, so nothing has to be called
		// first.
		assertEquals("サンドボックスに接続", ShadowToast.getTextOfLatestToast());
		KonectNotificationsAPI.setNotificationsEnabled(true);
		Map<String, String> fields = form(next("PUT", "/users/" + userId()));
		assertEquals("YOUR_APPLICATION_ID", fields.get("app_id"));
		// The user PUT carries the app id and package id read at initialize.
		assertEquals("com.lanvanex.konect.sdk", fields.get("package_id"));
	}

	@Test
	public void configTextBetweenTagsKeepsTheValues() throws Exception {
		XmlPullParser source = Xml.newPullParser();
		source.setInput(new StringReader("<config>\n <IsTest>true</IsTest>\n <ApplicationId>a1</ApplicationId>\n</config>"));
		// The proxy forwards every call to a plain pull parser reading the string above, except
		// close, which returns null without being forwarded; the input puts whitespace text
		// between the tags.
		XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { XmlResourceParser.class },
				(proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(source, args));
		Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				return parser;
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// The overridden Resources hands this parser back for any id, so readConfig's id 1 is
		// arbitrary.
		Map<String, String> config = XmlConfigReader.readConfig(context, 1);
		assertEquals("true", config.get("IsTest"));
		assertEquals("a1", config.get("ApplicationId"));
	}

	@Test
	public void callsBeforeInitializeDoNothing() throws Exception {
		// Clearing the flag makes the SDK count as uninitialized: the calls below must send
		// nothing and start no service, and processNotifications must answer false.
		KonectManager.initialized.set(false);
		KonectNotificationsAPI.processIntent(new Intent());
		KonectNotificationsAPI.setupNotifications();
		Intent push = new Intent().putExtra("from", KonectNotificationsAPI.getSenderId());
		assertFalse(KonectNotificationsAPI.processNotifications(app, push.putExtra("message", "{}")));
		Thread.sleep(200);
		idle();
		assertNothingSent();
		assertEquals(null, org.robolectric.Shadows.shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationSettingIsStoredAfterServerAccepts() throws Exception {
		assertTrue(KonectNotificationsAPI.isNotificationsEnabled());
		KonectNotificationsAPI.setNotificationsEnabled(false);
		RecordedRequest put = next("PUT", "/users/" + userId());
		assertEquals("0", form(put).get("notifications_enabled"));
		idleUntil(() -> !KonectNotificationsAPI.isNotificationsEnabled());

		// With the server answering 500, the request still goes out with "1", but the stored
		// setting stays off.
		replies.put("PUT /users/" + userId(), new MockResponse().setResponseCode(500));
		KonectNotificationsAPI.setNotificationsEnabled(true);
		assertEquals("1", form(next("PUT", "/users/" + userId())).get("notifications_enabled"));
		Thread.sleep(200);
		assertFalse(KonectNotificationsAPI.isNotificationsEnabled());
	}

	@Test
	public void disabledAdsAnswerFalseAtOnce() throws Exception {
		KonectNotificationsAPI.setAdEnabled(false);
		assertFalse(KonectNotificationsAPI.isAdEnabled());
		KonectNotificationsAPI.beginInterstitial(null);
		// The false completion is already the first event when beginInterstitial returns, and no
		// request follows.
		assertEquals("complete interstitial_default false", events.get(0));
		assertNothingSent();
		KonectNotificationsAPI.setAdEnabled(true);
		assertTrue(KonectNotificationsAPI.isAdEnabled());
	}

	@Test
	public void crashInsideTheSdkIsReported() throws Exception {
		// A null registration id leads to a NullPointerException inside the SDK; the call returns
		// normally, and a crash report naming the exception is sent.
		KonectNotificationsAPI.onRegistered(app, null);
		idle();
		Map<String, String> fields = form(next("POST", "/logs/crash.report"));
		assertTrue(fields.get("json"), fields.get("json").contains("java.lang.NullPointerException"));
	}
}
