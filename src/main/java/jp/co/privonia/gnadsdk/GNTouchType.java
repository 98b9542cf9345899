package jp.co.privonia.gnadsdk;

/** GNAdViewの画面タッチ操作方法.
 *  */
public enum GNTouchType {
	/** タップで広告のリンク先を開く */
	TAP,
	/** タップでリンク先を開き, フリックで前後の広告に切り替える */
	TAP_AND_FLICK,
	/** 画面に触れた時点でリンク先を開く */
	TOUCHDOWN;
}
