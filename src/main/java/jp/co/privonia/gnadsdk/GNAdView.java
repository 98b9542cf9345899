/*
 * A frame layout that loads ads in the background, shows them through a pager, and turns touches
 * into taps, flicks and browser launches. A transparent veil sits above the pager, and only after
 * the first successful load does it get a touch listener that feeds a gesture detector, whose
 * handlers act by touch type. startAdLoop either resumes an already loaded pager or runs the
 * blocking request on a new thread and posts the outcome back to the UI thread. Window attach and
 * detach start and stop the rotation timer, and a flag set on an internal browser launch lets the
 * next visible window report that browsing ended.
 */
package jp.co.privonia.gnadsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.security.SecureRandom;
import java.util.ArrayList;

/** 複数広告枠の切替, ロードなど設定に応じて表示を管理するViewクラス.
 *  */
public class GNAdView extends FrameLayout implements GNAdWebView.GNAdWebViewEventListener {
	
	private final class GestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// 画面タッチのみで変化.
			if (touchType == GNTouchType.TOUCHDOWN)	pager.performClick();
			// Returning true claims the gesture; a false on the down event would keep the later
			// events of that touch from reaching the detector.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (touchType == GNTouchType.TAP_AND_FLICK) {
				// With the limit at 0, any rightward fling shows the previous ad and any leftward
				// one shows the next.
				if (velocityX > FLING_LIMIT_SPEED) {
					pager.showPreviousAd();
				} else if (velocityX < -FLING_LIMIT_SPEED) {
					pager.showNextAd();
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) { }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

		@Override
		public void onShowPress(MotionEvent e) { }

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// 画面タッチを離した時にWebViewのリンク先へ遷移する.
			if (touchType != GNTouchType.TOUCHDOWN)	pager.performClick();
 			return true;
		}
	}

	private static final int FLING_LIMIT_SPEED = 0;
	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	private final GNAdLoader loader = new GNAdLoader();
	
	private final GNAdSize adSize;
	private final GNTouchType touchType;
	
	private final GNAdPager pager;
	
	private GNAdEventListener listener = null;
	private View veilView = null;

	/** アプリ内ブラウザを起動した場合にtrueになる. */
	boolean bannerTapped = false;
	
	/** ユーザー毎に存在するユニークIDで, 広告へアクセスしているユーザーを特定する. */
	private boolean trackingTerminalEnabled = false;
	private static final String SHARED_PREF_ID = "__GNAdSDK__";
	private static final String SHARED_PREF_TERMINAL_ID_KEY = "TerminalId";
	/**
	 * Returns the ID stored in private preferences if present; otherwise it writes 256 random
	 * bytes as two lowercase hex digits each (byte -1 masks to 255, giving ff; 10 gives 0a),
	 * stores the 512-character result and returns it, so later calls get the same ID.
	 */
	private String generateUniqueID() {
		final SharedPreferences pref = getContext().getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		if (pref.contains(SHARED_PREF_TERMINAL_ID_KEY)) return pref.getString(SHARED_PREF_TERMINAL_ID_KEY, null);

		final byte[] byteBuffer = new byte[256];
		new SecureRandom().nextBytes(byteBuffer);
		final StringBuffer sb = new StringBuffer(32);
		for(final byte b : byteBuffer) {
			final String hex = Integer.toHexString(b & 0xff);
			for(int j = hex.length(); j < 2; j++) sb.append('0');
			sb.append(hex);
		}
		final SharedPreferences.Editor edit = pref.edit();
		edit.putString(SHARED_PREF_TERMINAL_ID_KEY, sb.toString());
		// commit writes synchronously, so the ID is stored before it is returned.
		edit.commit();
		
		return sb.toString();
	}
	/** ユーザー毎に存在するユニークIDを利用し, 広告へアクセスしているユーザーを特定するか */
	public boolean isTrackingTerminalEnabled() {
		return trackingTerminalEnabled;
	}
	/** ユーザー毎に存在するユニークIDを利用し, 広告へアクセスしているユーザーを特定するかを指定する */
	public void setTrackingTerminalEnabled(boolean trackingTerminalEnabled) {
		this.trackingTerminalEnabled = trackingTerminalEnabled;
	}


	public GNAdSize getAdSize() {
		return this.adSize;
	}
	
	public GNTouchType getTouchType() {
		return this.touchType;
	}

	

	/** コンストラクタ
	 * @param context convertView.getContext()や, Activityなどcontaninerから取得可能なもの
	 * @param adSize 絶対サイズなど広告のサイズ
	 * @param touchType タップ/フリックなど, 画面のタッチ操作方法
	 * @throws IllegalArgumentException */
	public GNAdView(final Context context, final GNAdSize adSize, final GNTouchType touchType) throws IllegalArgumentException {
		super(context);
		
		if (adSize == null)	throw new IllegalArgumentException("Please set GNAdSize argument.");
		this.adSize = adSize;
		
		this.touchType = touchType;
		if (touchType == null)	throw new IllegalArgumentException("Please set GNTouchType argument.");		

		// The pager gets this view as its web view listener, so banner clicks arrive at
		// onShowWebPage.
		this.pager = new GNAdPager(getContext(), this, this.adSize);
		super.addView(this.pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		this.veilView = new View(getContext());
		this.veilView.setBackgroundColor(Color.TRANSPARENT);
		// Added after the pager, the veil is drawn on top and gets touches first; because it is
		// transparent, the ad stays visible.
		super.addView(this.veilView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	/** アプリケーションIDを設定する.
	 * ここでセットされたパラメータを元に, 広告取得リクエストをする.<br>
	 * @param appId アプリケーション毎に付与されるID
	 */
	public void setAppId(final String appId) {
		loader.setAppId(appId);
	}
	public String getAppId() 				{ return loader.getAppId(); }
	
	/** 広告の属性情報を設定する.
	 * ここでセットされたパラメータを元に, 広告取得リクエストをする.<br>
	 * @param generation 年代
	 */
	public void setGeneration(int generation) 	{ loader.setGeneration(generation);	}
	public int getGeneration() 				{ return loader.getGeneration(); }
	
	/** 広告の属性情報を設定する.
	 * ここでセットされたパラメータを元に, 広告取得リクエストをする.<br>
	 * @param gender 性別
	 */
	public void setGender(int gender)		{ loader.setGender(gender); }
	public int getGender() 				{ return loader.getGender(); }
	
	/** 広告の属性情報を設定する.
	 * ここでセットされたパラメータを元に, 広告取得リクエストをする.<br>
	 * @param locale 2文字のロケールID
	 */
	public void setLocale(String locale)		{ loader.setLocale(locale); }
	public String getLocale() 			{ return loader.getLocale(); }
	
	/** 広告の属性情報を設定する.
	 * ここでセットされたパラメータを元に, 広告取得リクエストをする.<br>
	 * @param location 位置情報
	 */
	public void setLocation(String location) { loader.setLocation(location); }
	public String getLocation() 		{ return loader.getLocation(); }


	public void startAdLoop() {
		// 読み込み済みの場合, リクエスト処理せずにループを再開する
		if (pager.isLoaded()) {
			pager.startLoop();
			return;
		}
		
		// The terminal key is sent only if tracking was enabled before this call.
		if (isTrackingTerminalEnabled())	loader.setTerminalKey(generateUniqueID());

		// 通信はUIスレッドの外で行い, 結果はpost()でUIスレッドに戻して反映する.
		new Thread(new Runnable() { @Override public void run() {
			// loadAd blocks on the network here and calls back on this worker thread, which is why
			// both results are posted.
			loader.loadAd(new GNAdLoadEventListener(){
				@Override public void loadFinished(final ArrayList<GNBanner> results)	{
					post(new Runnable() { @Override public void run() {
						// load already starts the timer; this second startLoop cancels it and
						// schedules again.
						pager.load(results);
						pager.startLoop();
						if (listener != null) listener.onReceiveAd(GNAdView.this);
						// The gesture listener is attached only now, so touches get no gesture
						// handling before any ad is shown.
						veilView.setOnTouchListener(new OnTouchListener() {
							@Override public boolean onTouch(View v, MotionEvent event) {
								return gestureDetector.onTouchEvent(event);
							}
						});
					}});
				}

				@Override public void loadFailed() {
					post(new Runnable() { @Override public void run() {
						// There is no retry; the pager stays unloaded, so the next startAdLoop
						// sends a new request.
						if (listener != null) listener.onFaildToReceiveAd(GNAdView.this);
					}});
				}
			});
		}}).start();
	}
	
	public void stopAdLoop() { pager.stopLoop(); }
	
	public void setListener(GNAdEventListener eventListener) {
		this.listener = eventListener;
	}

	public GNAdEventListener getListener() {
		return this.listener;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = widthMeasureSpec;
		int height = heightMeasureSpec;
		
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			// Height follows the ad's aspect ratio with integer division: a 320 by 50 ad given a
			// 640 px width measures 100 px high.
			height = MeasureSpec.getSize(widthMeasureSpec) * adSize.getHeight() / adSize.getWidth();
			height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(width), MeasureSpec.EXACTLY);
		}
		super.onMeasure(width, height);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The listener is dropped on detach and must be set again after reattaching to receive
		// callbacks.
		this.listener = null;
		// ウィンドウから外された場合はループのタイマーを止める.
		stopAdLoop();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 再びウィンドウに追加された場合, 読み込み済みならループを再開する.
		if (pager.isLoaded()) pager.startLoop();
	}


	/** GNAdWebViewEventListenerの実装によるコールバック実装メソッド。<br>
	 * ユーザーが画面タッチ操作した場合に呼び出されブラウザを起動します。
	 * @param type インターナルブラウザかエクスターナルブラウザかを指定。インターナルの場合内部ビューで表示され、<br>
	 * エクスターナルの場合別アプリでブラウザが起動します。
	 * @param urlString 広告のクリックリンク URL
	 * */
	@Override
	public final void onShowWebPage(GNBrowserType type, String urlString){
		switch(type){
		case EXTERNAL:
			if(listener != null) listener.onStartExternalBrowser(this);
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
			break;
		case INTERNAL:
			if(listener != null) listener.onStartInternalBrowser(this);
			// Passes the link as the URL extra and sets bannerTapped so that the return from the
			// browser can be reported.
			getContext().startActivity(new Intent(this.getContext().getApplicationContext(), GNAdWebActivity.class).putExtra("URL", urlString));
			bannerTapped = true;
			break;
		}
	}
	
	/** 
	 * 内部ブラウザが終了して内部ビューが表示された場合にブラウジングの終了をコールバックします。 
	 * @param visibility この内部ビューの表示状態 
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Fires once per internal launch because the flag is cleared when the window is next
		// visible.
		if (visibility == View.VISIBLE && bannerTapped) {
			if (this.listener != null) this.listener.onTerminateInternalBrowser(this);
			this.bannerTapped = false;
		}
	}
}
