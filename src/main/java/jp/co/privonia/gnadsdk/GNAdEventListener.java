package jp.co.privonia.gnadsdk;

/** このインタフェースを定義してGNAdView#setListener(GNAdEventListener)に渡すと, <br>
 * GNAdViewの表示/非表示などの状態が変わった際に, 任意の動作を追加できます.
 *  */
public interface GNAdEventListener {
	
	/** 広告の取得に成功すると呼び出されます.
	 *  @param view 成功を通知しているGNAdViewインスタンス */
	void onReceiveAd(GNAdView view); // GNAdView.startAdLoop(...)成功時に呼び出されるので自身を返す

	/** 広告の取得に失敗すると呼び出されます.
	 *  @param view 失敗を通知しているGNAdViewインスタンス */
	void onFaildToReceiveAd(GNAdView view);

	/** インターネットブラウザアクセスを開始する場合に呼び出されます.
	 *  @param view 開始を通知しているGNAdViewインスタンス */
	void onStartExternalBrowser(GNAdView view);
	
	/** アプリ内ブラウザアクセスを開始する場合に呼び出されます.
	 *  @param view 開始を通知しているGNAdViewインスタンス */
	void onStartInternalBrowser(GNAdView view);
	
	/** アプリ内ブラウザアクセスが終了した場合に呼び出されます.
	 *  @param view 終了を通知しているGNAdViewインスタンス */
	void onTerminateInternalBrowser(GNAdView view);

}
