/*
 * Callback through which the loader reports a non-empty banner list or a failure.
 */
package jp.co.privonia.gnadsdk;

import java.util.ArrayList;

interface GNAdLoadEventListener {
	
	void loadFinished(final ArrayList<GNBanner> result);
	void loadFailed();

}
