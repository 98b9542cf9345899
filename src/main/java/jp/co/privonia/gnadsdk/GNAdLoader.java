/*
 * Builds a blocking HTTP GET for ads from an app ID plus targeting values and turns the response
 * into a banner list. Targeting values are kept as strings in one map, and their keys become query
 * parameter names after app_id; each setter drops values that fail its check. loadAd runs the
 * request on the caller's thread, keeps the result in tags, and then calls exactly one of the
 * listener's two methods, so callers must keep it off the UI thread.
 */
package jp.co.privonia.gnadsdk;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/** 各種ターゲッティングパラメータを設定して, 広告の取得リクエストを行うクラス.
 *  */
class GNAdLoader {
	/**
	 * Read timeout of 10 s and connect timeout of 1 s, in milliseconds, applied to every request.
	 */
	private static final int TIMEOUT_SO = 10000;
	private static final int TIMEOUT_CONNECTION = 1000;
	private static final String baseURL = "http://adserver.example/nw/d/ms.php";
	
	private String appId = null;
	/**
	 * Sent with every request; setting a key again replaces its earlier value.
	 */
	private final HashMap<String, String> params = new HashMap<String, String> ();
	/**
	 * Banners from the last request that returned a list; null before that.
	 */
	private ArrayList<GNBanner> tags = null;
	
	protected GNAdLoader() { }
	
	protected void setAppId(final String appId) {
		this.appId = appId;
	}
	protected String getAppId() {
		return this.appId;
	}
	
	protected void setTerminalKey(final String terminalKey) {
		// Null or empty keys are ignored, so any earlier key stays in place.
		if (terminalKey != null && terminalKey.length() > 0)
			params.put("terminal_key", terminalKey);
	}
	protected String getTerminalKey() {
		return params.get("terminal_key");
	}
	
	protected void setGeneration(int generation) {
		params.put("GenerationID", String.valueOf(generation));
	}
	protected int getGeneration() {
		String generation = params.get("GenerationID");
		// Returns 0 when never set; stored values only come from String.valueOf, so parsing them
		// back succeeds.
		return generation != null ? Integer.valueOf(generation) : 0;
	}
	
	protected void setGender(int gender) {
		params.put("GenderID", String.valueOf(gender));
	}
	protected int getGender() {
		String gender = params.get("GenderID");
		return gender != null ? Integer.valueOf(gender) : 0;
	}
	
	protected void setLocale(String id) {
		// Only two-character IDs are stored; any other value is dropped without notice.
		if (id != null && id.length() == 2)
			params.put("LocaleID", id);
	}
	protected String getLocale() {
		return params.get("LocaleID");
	}
	
	protected void setLocation(String location) {
		if (location != null && location.length() > 0)
			params.put("Location", location);
	}
	protected String getLocation() {
		return params.get("Location");
	}
	
	protected ArrayList<GNBanner> getTags() {
		return tags;
	}

	/** 広告取得要求を行います.
	 * @param listener リクエスト完了/失敗時に, その結果を伝搬されるリスナを指定する.<br>
	 * this.tagsは, このメソッド実行後に, APIレスポンスの結果がセットされる */
	protected void loadAd(final GNAdLoadEventListener listener) {
		try {
			this.tags = GNAdLoader.callAPI(appId, params);
		}catch(Exception ex) { Log.w("GNAdSDK", "Failed to load ads.", ex); }

		// An empty list is reported as a failure, the same as null.
		if (tags != null && tags.size() > 0)
			listener.loadFinished(tags);
		else
			listener.loadFailed();
	}
	
	/** リクエストの結果, 取得出来た広告の数を返します.
	 * @return 広告を何件取得出来たか */
	protected int getAdCount() {
		return tags == null ? 0 : tags.size();
	}
	
	
	/** APIサーバへ, 広告情報を取得リクエストします.
	 * @param appId アプリケーションID
	 * @param params API呼び出しに使うパラメータいろいろ
	 * @exception Exception 通信エラーなど例外が発生した場合
	 * @return APIレスポンスを展開して生成したGNBannerクラスを格納した配列 */
	private static ArrayList<GNBanner> callAPI(final String appId, final HashMap<String, String> params) throws Exception {
		// A missing app ID is rejected before any network use, and loadAd then reports failure.
		if (appId == null || "".equals(appId))	throw new Exception("appId is required.");
		
		// Setting the system property gnadsdk.baseURL replaces the built-in endpoint. Values are
		// UTF-8 URL-encoded: app ID "a b" with gender 1 gives ?app_id=a+b&GenderID=1, and map
		// order decides the order of the later pairs.
		String getURL = System.getProperty("gnadsdk.baseURL", GNAdLoader.baseURL) + "?app_id=" + URLEncoder.encode(appId, "UTF-8");
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				getURL += ("&" + param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		
		HttpGet get = new HttpGet(getURL);
		HttpConnectionParams.setConnectionTimeout(get.getParams(), GNAdLoader.TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(get.getParams(), GNAdLoader.TIMEOUT_SO);
		
		// A new client per call; the finally block shuts its connection manager down whether
		// parsing succeeds or throws.
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			final HttpResponse response = client.execute(get);
			final String responseText = EntityUtils.toString(response.getEntity());
			return GNBanner.fromJson(responseText);
		} finally {
			// 失敗した場合も含め, リクエスト毎に接続を閉じる.
			client.getConnectionManager().shutdown();
		}
	}
}
