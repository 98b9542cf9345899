/*
 * Runs a host Activity under Robolectric whose onCreate builds a 320x50 tap-and-flick GNAdView,
 * takes the app ID from gnadsdk.appId (default "sample"), registers itself as listener and starts
 * the ad loop. The test builds the activity, polls until either receive callback answers, prints
 * the shown tag if there is one, then stops the loop.
 */
package jp.co.privonia.gnadsdk;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 使用例: ホストアプリの役割をするActivityをRobolectric上で動かし, 広告サーバから広告を表示します.<br>
 * 手順はREADME.mdを参照. アプリケーションIDはシステムプロパティ gnadsdk.appId で変えられます. */
@RunWith(RobolectricTestRunner.class)
public class GNAdSample {

	/** ホストアプリのActivity. GNAdViewを作成して配置し, 広告のループを開始する. */
	public static class SampleActivity extends Activity implements GNAdEventListener {
		GNAdView adView;
		/**
		 * Set by both the success and the failure callback, so the wait ends on either outcome; if
		 * neither arrives, waitFor gives up after its bounded polling.
		 */
		boolean answered = false;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			adView = new GNAdView(this, new GNAdSize(320, 50), GNTouchType.TAP_AND_FLICK);
			adView.setAppId(System.getProperty("gnadsdk.appId", "sample"));
			adView.setListener(this);
			setContentView(adView);
			adView.startAdLoop();
		}

		@Override public void onReceiveAd(GNAdView view) { answered = true; System.out.println("onReceiveAd"); }
		@Override public void onFaildToReceiveAd(GNAdView view) { answered = true; System.out.println("onFaildToReceiveAd"); }
		@Override public void onStartExternalBrowser(GNAdView view) { System.out.println("onStartExternalBrowser"); }
		@Override public void onStartInternalBrowser(GNAdView view) { System.out.println("onStartInternalBrowser"); }
		@Override public void onTerminateInternalBrowser(GNAdView view) { System.out.println("onTerminateInternalBrowser"); }
	}

	@Test
	public void run() throws InterruptedException {
		final SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
		// 広告は別スレッドで取得され, 結果はUIスレッドへpostされる.
		GNAdViewTest.waitFor(() -> activity.answered);
		// shown returns null when the pager has no current view, as after a failed load.
		final String shown = GNAdViewTest.shown(activity.adView);
		if (shown != null) System.out.println("shown: " + shown);
		// Stopping the loop keeps the rotation timer from posting work after the test ends.
		activity.adView.stopAdLoop();
	}
}
