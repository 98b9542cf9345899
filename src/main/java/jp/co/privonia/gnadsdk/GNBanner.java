/*
 * Parses the ad server's JSON array into banners, one per element, each holding the HTML tag,
 * click link, browser type and display time. Parsing is all-or-nothing: one bad element aborts the
 * whole list.
 */
package jp.co.privonia.gnadsdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** APIレスポンスに含まれる広告1件分の情報.
 *  */
class GNBanner {
	/** 広告として表示するHTML */
	final String tag;
	/** 広告のクリックリンク URL */
	final String link;
	/** リンク先を開くブラウザの種類 */
	final GNBrowserType browserType;
	/** 次の広告へ切り替えるまでの表示時間(ミリ秒) */
	final long cycle;

	private GNBanner(final JSONObject json) throws JSONException {
		this.tag = json.getString("tag");
		this.link = json.getString("link");
		// valueOf throws IllegalArgumentException rather than JSONException for a name other than
		// EXTERNAL or INTERNAL, so callers of fromJson can see either exception.
		this.browserType = GNBrowserType.valueOf(json.getString("browser"));
		// For example, a cycle of 400 keeps the banner on screen for 400 ms before the next one.
		this.cycle = json.getLong("cycle");
	}

	/** APIレスポンスを展開します.
	 * @param json 広告情報のJSON配列
	 * @exception JSONException 配列でない場合や, 項目が欠けている場合
	 * @return 広告情報を格納した配列 */
	static ArrayList<GNBanner> fromJson(final String json) throws JSONException {
		// An empty array "[]" gives an empty list rather than an exception; a body that is not an
		// array throws here.
		final JSONArray array = new JSONArray(json);
		final ArrayList<GNBanner> banners = new ArrayList<GNBanner>();
		for (int i = 0; i < array.length(); i++) banners.add(new GNBanner(array.getJSONObject(i)));
		return banners;
	}
}
