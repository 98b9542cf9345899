package jp.co.privonia.gnadsdk;

/** 広告のリンク先を開くブラウザの種類.
 *  */
enum GNBrowserType {
	/** 端末のインターネットブラウザ */
	EXTERNAL,
	/** アプリ内ブラウザ(GNAdWebActivity) */
	INTERNAL;
}
