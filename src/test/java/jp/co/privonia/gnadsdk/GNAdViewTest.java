/*
 * Tests GNAdView end to end against an in-process HTTP server on the loopback address, whose URL
 * reaches the SDK through the gnadsdk.baseURL system property. Each test builds views on a bare
 * host Activity through newView, lets the background fetch finish with waitFor, which sleeps and
 * then drains the main looper, and reads the displayed banner with shown. The class is its own
 * listener: calls records callback order, queries records each request's raw query, and answer is
 * the body served, which tests may replace before a load.
 */
package jp.co.privonia.gnadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GNAdViewをホストアプリと同じ手順で使い, ループバック上の広告サーバに対して各機能を確かめる. */
@RunWith(RobolectricTestRunner.class)
public class GNAdViewTest implements GNAdEventListener {
	/**
	 * A opens externally and stays 400 ms; B opens the in-app browser and stays 100 ms, so tests
	 * can tell them apart by tag, browser and timing.
	 */
	static final String BANNER_A = "{\"tag\":\"<b>A</b>\",\"link\":\"http://a.test/\",\"browser\":\"EXTERNAL\",\"cycle\":400}";
	static final String BANNER_B = "{\"tag\":\"<b>B</b>\",\"link\":\"http://b.test/\",\"browser\":\"INTERNAL\",\"cycle\":100}";

	/**
	 * Filled on the server's handler thread and read by the test thread only after waitFor.
	 */
	final List<String> queries = new ArrayList<String>();
	final List<String> calls = new ArrayList<String>();
	String answer = "[" + BANNER_A + "," + BANNER_B + "]";
	HttpServer server;
	Activity host;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back below for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/nw/d/ms.php", exchange -> {
			// The query is kept raw, still form-encoded, so assertions see exactly what the SDK
			// sent, e.g. a space in the app ID as +.
			queries.add(exchange.getRequestURI().getRawQuery());
			final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The length header is the byte count of the UTF-8 body, not its character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Cleared again in stopServer so a later test cannot inherit this run's port.
		System.setProperty("gnadsdk.baseURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/nw/d/ms.php");
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("gnadsdk.baseURL");
	}

	@Override public void onReceiveAd(GNAdView view) { calls.add("onReceiveAd"); }
	@Override public void onFaildToReceiveAd(GNAdView view) { calls.add("onFaildToReceiveAd"); }
	@Override public void onStartExternalBrowser(GNAdView view) { calls.add("onStartExternalBrowser"); }
	@Override public void onStartInternalBrowser(GNAdView view) { calls.add("onStartInternalBrowser"); }
	@Override public void onTerminateInternalBrowser(GNAdView view) { calls.add("onTerminateInternalBrowser"); }

	GNAdView newView(GNTouchType touchType) {
		final GNAdView view = new GNAdView(host, new GNAdSize(320, 50), touchType);
		view.setAppId("app 1");
		view.setListener(this);
		host.setContentView(view);
		// Draining the looper runs the attach and layout work queued by setContentView before the
		// test acts on the view.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** 広告を読み込み, ローテーションを止めた状態のGNAdViewを返す. */
	GNAdView load(GNTouchType touchType) throws InterruptedException {
		final GNAdView view = newView(touchType);
		startAndWait(view);
		// Stopping right after the first callback freezes the pager on the first banner, so touch
		// tests start from A.
		view.stopAdLoop();
		return view;
	}

	/** startAdLoopを呼び, リスナへの通知がUIスレッドに届くまで待つ. */
	void startAndWait(GNAdView view) throws InterruptedException {
		// Counting calls first makes the wait end on the next callback regardless of earlier ones.
		final int before = calls.size();
		view.startAdLoop();
		waitFor(() -> calls.size() > before);
	}

	/** 条件が満たされるまで, UIスレッドへpostされた処理を実行しながら待つ. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 polls of 10 ms, about 5 s; on timeout it returns quietly and the caller's
		// assertion reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** 指のx座標を20ms毎にxsの順に動かす. 1点ならタッチのみ, 同じ2点ならタップ. */
	static void touch(GNAdView view, float... xs) {
		// All events share one downTime and event i is stamped i*20 ms later, so four points span
		// 60 ms, a quick flick.
		final long downTime = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first point is always DOWN, so a single point sends only DOWN and never UP.
			final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// y stays at 25, so only horizontal movement differs between gestures.
			view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 20, action, xs[i], 25, 0));
		}
	}

	static void waitUntilShown(GNAdView view, String tag) throws InterruptedException {
		waitFor(() -> tag.equals(shown(view)));
		// Asserting after the wait gives a readable failure if the tag never appeared.
		assertEquals(tag, shown(view));
	}

	static String shown(GNAdView view) {
		// The test relies on the view's first child being a GNAdPager and takes the data of the
		// last loadDataWithBaseURL on its current WebView, which is the banner tag.
		final WebView current = (WebView) ((GNAdPager) view.getChildAt(0)).getCurrentView();
		return current == null ? null : shadowOf(current).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsFirstBannerWithTargeting() throws InterruptedException {
		final GNAdView view = newView(GNTouchType.TAP);
		view.setGeneration(3);
		view.setGender(2);
		view.setLocale("ja");
		view.setLocation("35.6,139.7");
		view.startAdLoop();
		// 通信はUIスレッドを止めず, 結果は後からUIスレッドに届く.
		assertEquals(List.of(), calls);
		waitFor(() -> calls.size() > 0);
		view.stopAdLoop();

		assertEquals(List.of("onReceiveAd"), calls);
		assertEquals("<b>A</b>", shown(view));
		final String query = queries.get(0);
		// "app 1" is form-encoded as app+1 and is expected first.
		assertTrue(query, query.startsWith("app_id=app+1&"));
		// Location's comma is expected as %2C.
		for (String param : new String[] { "GenerationID=3", "GenderID=2", "LocaleID=ja", "Location=35.6%2C139.7" })
			assertTrue(query, query.contains(param));
	}

	@Test
	public void sendsOnlyValidTargeting() throws InterruptedException {
		final GNAdView view = newView(GNTouchType.TAP);
		// A three-letter locale and an empty location are both expected to be dropped, leaving
		// only app_id in the query.
		view.setLocale("jpn");
		view.setLocation("");
		startAndWait(view);
		view.stopAdLoop();

		assertEquals("app_id=app+1", queries.get(0));
	}

	@Test
	public void failsWithNothingShown() throws InterruptedException {
		// An empty body, an empty array, an object, a banner missing link, and an unknown browser
		// name must each count as a failure.
		final String[] unreadable = { "", "[]", "{}", "[{\"tag\":\"x\",\"browser\":\"EXTERNAL\",\"cycle\":1}]",
				"[{\"tag\":\"x\",\"link\":\"http://x.test/\",\"browser\":\"OTHER\",\"cycle\":1}]" };
		final List<GNAdView> views = new ArrayList<GNAdView>();
		// 読めない応答の後に, アプリケーションIDなし, 到達できないサーバの2件.
		for (int i = 0; i <= unreadable.length + 1; i++) {
			// From the first extra pass on the server is stopped, so both the view without an app
			// ID and the last view meet a closed server.
			if (i < unreadable.length) answer = unreadable[i];
			else server.stop(0);
			views.add(newView(GNTouchType.TAP));
			if (i == unreadable.length) views.get(i).setAppId(null);
			startAndWait(views.get(i));
		}

		// Only the five unreadable answers reached the server.
		assertEquals(unreadable.length, queries.size());
		// Exactly one failure callback per view and no success.
		assertEquals(views.size(), calls.size());
		for (String call : calls) assertEquals("onFaildToReceiveAd", call);
		for (GNAdView view : views) assertEquals(null, shown(view));
	}

	@Test
	public void sendsOneTerminalKeyKeptInPreferences() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			final GNAdView view = newView(GNTouchType.TAP);
			view.setTrackingTerminalEnabled(true);
			startAndWait(view);
			view.stopAdLoop();
		}
		// The test expects the key in private preferences "__GNAdSDK__" under "TerminalId", as 512
		// lowercase hex characters.
		final String key = host.getSharedPreferences("__GNAdSDK__", Activity.MODE_PRIVATE).getString("TerminalId", null);

		assertTrue(key.matches("[0-9a-f]{512}"));
		// Both requests end with the same stored key, so the second view must reuse it rather than
		// make a new one.
		for (String query : queries) assertTrue(query, query.endsWith("terminal_key=" + key));
	}

	@Test
	public void heightFollowsAspectRatio() {
		final GNAdView view = new GNAdView(host, new GNAdSize(320, 50), GNTouchType.TAP);
		// Width is capped at 640 and height left open, so the height follows 50/320 of the width:
		// 640 * 50 / 320 = 100.
		view.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		assertEquals(640, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void refusesMissingSizeOrTouchType() {
		// A null size or touch type is rejected when the view is built.
		assertThrows(IllegalArgumentException.class, () -> new GNAdView(host, null, GNTouchType.TAP));
		assertThrows(IllegalArgumentException.class, () -> new GNAdView(host, new GNAdSize(320, 50), null));
	}

	@Test
	public void rotatesForEachCycleAndResumes() throws InterruptedException {
		final GNAdView view = newView(GNTouchType.TAP);
		final long start = System.currentTimeMillis();
		view.startAdLoop();
		waitUntilShown(view, "<b>B</b>");
		// A shows first with a 400 ms cycle, so B cannot appear sooner; B's 100 ms cycle then
		// brings A back.
		assertTrue(System.currentTimeMillis() - start >= 400);
		waitUntilShown(view, "<b>A</b>");

		view.stopAdLoop();
		// 600 ms is longer than either cycle, so an unchanged A proves that rotation stopped.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("<b>A</b>", shown(view));

		view.startAdLoop();
		waitUntilShown(view, "<b>B</b>");

		// stopAdLoopなしにウィンドウから外すとタイマーが止まり, 戻すと再開する.
		host.setContentView(new View(host));
		// Which tag is held depends on timing, so the next expected tag is derived from it.
		final String held = shown(view);
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(held, shown(view));
		host.setContentView(view);
		waitUntilShown(view, "<b>A</b>".equals(held) ? "<b>B</b>" : "<b>A</b>");
		view.stopAdLoop();
		// Rotation, stop, restart and reattachment all reuse the banners from a single request.
		assertEquals(1, queries.size());
	}

	@Test
	public void touchTypesOpenOrFlick() throws InterruptedException {
		// TOUCHDOWN opens on DOWN alone, and A is EXTERNAL.
		touch(load(GNTouchType.TOUCHDOWN), 100);
		assertEquals(List.of("onReceiveAd", "onStartExternalBrowser"), calls);

		final GNAdView tap = load(GNTouchType.TAP);
		touch(tap, 100);
		// With TAP a lone DOWN opens nothing and a drag does not switch banners.
		touch(tap, 300, 200, 100, 0);
		assertEquals("<b>A</b>", shown(tap));

		// Three banners, where C is A with only its tag changed.
		answer = "[" + BANNER_A + "," + BANNER_B + "," + BANNER_A.replace("<b>A", "<b>C") + "]";
		final GNAdView flick = load(GNTouchType.TAP_AND_FLICK);
		// A leftward drag moves forward from A to B.
		touch(flick, 300, 200, 100, 0);
		assertEquals("<b>B</b>", shown(flick));
		touch(flick, 0, 100, 200, 300);
		assertEquals("<b>A</b>", shown(flick));
		// A rightward drag from the first banner wraps to the last one, C.
		touch(flick, 0, 100, 200, 300);
		assertEquals("<b>C</b>", shown(flick));
		// The touches on the TAP and TAP_AND_FLICK views added no browser callbacks.
		assertEquals(List.of("onReceiveAd", "onStartExternalBrowser", "onReceiveAd", "onReceiveAd"), calls);
	}

	@Test
	public void opensExternalBrowser() throws InterruptedException {
		// Two equal points send DOWN then UP at the same x, a tap on the EXTERNAL banner A.
		touch(load(GNTouchType.TAP), 100, 100);

		final Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://a.test/", intent.getDataString());
		assertEquals(List.of("onReceiveAd", "onStartExternalBrowser"), calls);
	}

	@Test
	public void opensInternalBrowserAfterRotation() throws InterruptedException {
		final GNAdView view = load(GNTouchType.TAP_AND_FLICK);
		// The flick brings up B, which is INTERNAL, before the tap.
		touch(view, 300, 200, 100, 0);
		touch(view, 100, 100);

		final Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(GNAdWebActivity.class.getName(), intent.getComponent().getClassName());
		// Launching the recorded Intent checks that the link reached the in-app browser's WebView.
		final GNAdWebActivity browser = Robolectric.buildActivity(GNAdWebActivity.class, intent).setup().get();
		final WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://b.test/", shadowOf(page).getLastLoadedUrl());

		// The test expects hiding and then showing the host window after the in-app browser opened
		// to produce onTerminateInternalBrowser.
		host.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
		host.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		assertEquals(List.of("onReceiveAd", "onStartInternalBrowser", "onTerminateInternalBrowser"), calls);
	}
}
