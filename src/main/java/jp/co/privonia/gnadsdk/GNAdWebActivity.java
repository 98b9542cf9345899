/*
 * Shows the page named by the launching Intent's "URL" extra in a WebView that is built in code
 * and used as the whole content view.
 */
package jp.co.privonia.gnadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 広告のリンク先を表示するアプリ内ブラウザ.<br>
 * IntentのExtra "URL"で指定されたページを開きます.
 *  */
public class GNAdWebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
