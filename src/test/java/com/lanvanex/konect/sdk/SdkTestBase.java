package com.lanvanex.konect.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the app that embeds the SDK and the Konect servers: initializes the SDK with a callback
 * that records its events, and points the client at a local HTTP server.
 */
abstract class SdkTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<String> events = new CopyOnWriteArrayList<String>();
	/** Replies by "METHOD path"; any other request gets 200 with an empty body. */
	protected final Map<String, MockResponse> replies = new HashMap<String, MockResponse>();
	protected MockWebServer server;

	protected final IKonectNotificationsCallback callback = new IKonectNotificationsCallback() {
		public void onLaunchFromNotification(String id, String message, JSONObject extra) {
			events.add("launch " + id + " " + message + " " + extra);
		}

		public void onCompleteAdRequest(String scene, boolean shown) {
			events.add("complete " + scene + " " + shown);
		}

		public void onShowAd(String scene) {
			events.add("show " + scene);
		}

		public void onCloseAd(String scene, String reason) {
			events.add("close " + scene + " " + reason);
		}
	};

	@Before
	public void startSdk() throws Exception {
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				MockResponse reply = replies.get(request.getMethod() + " " + request.getPath());
				return reply != null ? reply : new MockResponse();
			}
		});
		server.start();
		KonectNotificationsAPI.initialize(app, callback);
		String url = server.url("/").toString().replaceAll("/$", "");
		KonectApiClient.setHosts(url, url, url);
		idle();
	}

	@After
	public void stopSdk() throws Exception {
		KonectNotificationsAPI.cancelInterstitial();
		KonectManager.getInstance().finalize();
		server.shutdown();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the main looper's clock, running what falls due. */
	protected static void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The next request with this method and path; requests before it are skipped. */
	protected RecordedRequest next(String method, String path) throws InterruptedException {
		RecordedRequest request;
		while ((request = server.takeRequest(5, TimeUnit.SECONDS)) != null) {
			if (request.getMethod().equals(method) && request.getPath().equals(path)) {
				return request;
			}
		}
		throw new AssertionError("no " + method + " " + path);
	}

	/** Fails if any request reaches the server within half a second. */
	protected void assertNothingSent() throws InterruptedException {
		RecordedRequest request = server.takeRequest(500, TimeUnit.MILLISECONDS);
		if (request != null) {
			fail("sent " + request.getRequestLine());
		}
	}

	/** The views that the SDK has added as windows, oldest first. */
	protected List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	protected static <T extends View> T find(View root, String name) {
		return root.findViewById(KonectManager.getResourceId(name, "id"));
	}

	protected static Map<String, String> form(RecordedRequest request) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : request.getBody().readUtf8().split("&")) {
			String[] parts = pair.split("=", 2);
			fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
		}
		return fields;
	}

	protected static String userId() {
		return KonectManager.getInstance().getPrefs().getUserId();
	}
}
