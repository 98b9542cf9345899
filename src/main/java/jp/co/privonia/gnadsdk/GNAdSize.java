package jp.co.privonia.gnadsdk;

/** 広告枠の幅と高さを表すクラス.<br>
 * GNAdViewはこの縦横比に合わせて自身の高さを決めます.
 *  */
public class GNAdSize {
	private final int width;
	private final int height;

	/** コンストラクタ
	 * @param width 広告の幅
	 * @param height 広告の高さ */
	public GNAdSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
