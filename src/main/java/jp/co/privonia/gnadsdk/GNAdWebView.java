/*
 * Renders one banner's HTML tag in a WebView, and turns a click into a request for the listener to
 * open the banner's link with the banner's browser type. Nothing is shown until loadData is
 * called.
 */
package jp.co.privonia.gnadsdk;

import android.content.Context;
import android.webkit.WebView;

/** 広告1件分のHTMLを表示するWebView.
 *  */
class GNAdWebView extends WebView {

	/** 広告がタップされた際に, リンク先の表示を依頼するリスナ. */
	interface GNAdWebViewEventListener {
		void onShowWebPage(GNBrowserType type, String urlString);
	}

	private final GNBanner banner;
	private final GNAdWebViewEventListener listener;

	/** コンストラクタ
	 * @param context 表示先のContext
	 * @param size 広告のサイズ
	 * @param banner 表示する広告
	 * @param listener タップ時にリンク先の表示を依頼するリスナ */
	GNAdWebView(final Context context, final GNAdSize size, final GNBanner banner, final GNAdWebViewEventListener listener) {
		super(context);
		this.banner = banner;
		this.listener = listener;
	}

	/** 広告のHTMLを読み込みます. */
	void loadData() {
		// A null base URL and history URL load the tag as standalone UTF-8 HTML, so relative
		// references in it have no page to resolve against.
		loadDataWithBaseURL(null, banner.tag, "text/html", "UTF-8", null);
	}

	@Override
	public boolean performClick() {
		// The WebView itself never navigates on a click; the link and browser type go to the
		// listener, and returning true marks the click as handled.
		listener.onShowWebPage(banner.browserType, banner.link);
		return true;
	}
}
