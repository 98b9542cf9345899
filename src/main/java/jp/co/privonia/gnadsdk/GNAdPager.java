/*
 * Shows a banner list one item at a time inside a two-child view switcher, building each banner's
 * web view the first time it is shown and reusing it later. load resets the list and shows index
 * 0; showNextAd and showPreviousAd step around the list with wraparound and a slide-and-fade, and
 * do nothing for a single banner. A timer waits for the current banner's cycle, then posts to the
 * UI thread to advance and reschedule.
 */
package jp.co.privonia.gnadsdk;

import android.content.Context;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class GNAdPager extends ViewSwitcher {
	private final GNAdWebView.GNAdWebViewEventListener listener;
	private final GNAdSize size;
	private final Handler handler = new Handler();
	private ArrayList<GNBanner> banners;
	private boolean isScrollable;
	/**
	 * One slot per banner, filled the first time that index is shown.
	 */
	private GNAdWebView[] webViews;
	Timer timer;
	/**
	 * Starts at -1 so that index 0 is never skipped as already current.
	 */
	private int currentPosition = -1;

	GNAdPager(final Context context, final GNAdWebView.GNAdWebViewEventListener listener, final GNAdSize size) {
		super(context);
		this.listener = listener;
		this.size = size;
	}
	
	protected void load(final ArrayList<GNBanner> banners) {
		this.isScrollable = banners.size() > 1;
		this.banners = banners;
		this.webViews = new GNAdWebView[banners.size()];

		setCurrentItem(0, AnimType.None);
		startLoop();
	}
	
	protected boolean isLoaded() {
		return this.banners != null;
	}
	
	protected void showNextAd() {
		if (this.isScrollable) setCurrentItem(this.currentPosition + 1, AnimType.Post);
	}
	
	protected void showPreviousAd() {
		if (this.isScrollable) setCurrentItem(this.currentPosition - 1, AnimType.Pre);
	}
	
	private enum AnimType {
		Pre, Post, None;
	};

	private void setCurrentItem(int nextIdx, AnimType anim) {
		// Adding the size before the modulo wraps both ends: with 3 banners, -1 becomes 2 and 3
		// becomes 0.
		nextIdx = nextIdx + banners.size();
		nextIdx %= banners.size();
		if (nextIdx == this.currentPosition) return;

		// A ViewSwitcher holds at most two children, so the older one is removed before the next
		// is added.
		if (super.getChildCount() > 1) super.removeViewAt(0);

		if (this.webViews[nextIdx] == null) {
			this.webViews[nextIdx] = new GNAdWebView(super.getContext(), this.size, this.banners.get(nextIdx), this.listener);
			this.webViews[nextIdx].loadData();
		}
		super.addView(this.webViews[nextIdx]);
		
		switch (anim) {
		case Pre:
			super.setInAnimation(new InRightAnim(true, super.getWidth()));
			super.setOutAnimation(new OutRightAnim(true, super.getWidth()));
			break;
		case Post:
			super.setInAnimation(new InLeftAnim(true, super.getWidth()));
			super.setOutAnimation(new OutLeftAnim(true, super.getWidth()));
			break;
		case None:
			super.clearAnimation();
			break;
		}
		// The new view was appended last, so showNext brings it in with the animations chosen
		// above.
		super.showNext();
		this.currentPosition = nextIdx;
	}

	protected void startLoop() {
		if (timer != null) timer.cancel();
		// A cancelled Timer cannot take new tasks, so each call makes a fresh one; cancelling
		// first leaves at most one pending advance even when startLoop is called twice in a row.
		timer = new Timer(false);
		// The delay is the current banner's cycle in milliseconds: cycles of 5000 and 8000 keep
		// the first banner up for 5 s and the second for 8 s.
		timer.schedule(new LoopTask(), this.banners.get(this.currentPosition).cycle);
	}

	protected void stopLoop() {
		if (timer != null) timer.cancel();
	}

	private static class InRightAnim extends AnimationSet {
		public InRightAnim(boolean shareInterpolator, int screenWidth) {
			super(shareInterpolator);
			// Enters from the left edge while the outgoing view slides right; all four sets run
			// 300 ms with a fade.
			TranslateAnimation anim = new TranslateAnimation(-screenWidth, 0, 0, 0);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);
			anim.setDuration(300);
			super.addAnimation(anim);
			AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
			alpha.setDuration(300);
			alpha.setFillAfter(true);
			alpha.setFillEnabled(true);
			super.addAnimation(alpha);
		}
	}

	private static class InLeftAnim extends AnimationSet {
		public InLeftAnim(boolean shareInterpolator, int screenWidth) {
			super(shareInterpolator);
			TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);
			anim.setDuration(300);
			super.addAnimation(anim);
			AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
			alpha.setDuration(300);
			alpha.setFillAfter(true);
			alpha.setFillEnabled(true);
			super.addAnimation(alpha);
		}
	};


	private static class OutRightAnim extends AnimationSet {
		public OutRightAnim(boolean shareInterpolator, int screenWidth) {
			super(shareInterpolator);
			TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);
			anim.setDuration(300);
			super.addAnimation(anim);
			AlphaAnimation alpha = new AlphaAnimation(0.5f, 0f);
			alpha.setDuration(300);
			alpha.setFillAfter(true);
			alpha.setFillEnabled(true);
			super.addAnimation(alpha);
		}
	};

	private static class OutLeftAnim extends AnimationSet {
		public OutLeftAnim(boolean shareInterpolator, int screenWidth) {
			super(shareInterpolator);
			TranslateAnimation anim = new TranslateAnimation(0, -screenWidth, 0, 0);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);
			anim.setDuration(300);
			super.addAnimation(anim);
			AlphaAnimation alpha = new AlphaAnimation(0.5f, 0f);
			alpha.setDuration(300);
			alpha.setFillAfter(true);
			alpha.setFillEnabled(true);
			super.addAnimation(alpha);
		}
	}

	private class LoopTask extends TimerTask {
		public void run() {
			// The timer thread must not touch views, so the step is posted to the handler created
			// with the pager.
			handler.post(new Runnable() { public void run() {
				showNextAd();
				// Rescheduling after the step reads the cycle of the newly shown banner.
				startLoop();
			}});
		}
	}

	@Override
	public boolean performClick() {
		// Forwards the click to the shown web view and always reports it handled.
		getCurrentView().performClick();
		return true;
	}
}
