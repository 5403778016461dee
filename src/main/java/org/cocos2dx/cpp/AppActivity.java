/*
 * Launcher activity that stacks two containers and hands each to its own ad manager. Neither ad is
 * shown when it is created: each manager first loads, and only its onReadyToPlayAd callback calls
 * showAd with the captured container. AdManager loads with its publisher id alone, while
 * TinyAdManager also needs a VAST tag URL passed to load. Both managers are created in onCreate
 * and released in onDestroy, so they live exactly as long as the activity.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nordelin.ads.AdListener;
import com.nordelin.ads.AdManager;
import com.nordelin.ads.AdPlayTimeListener;
import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.tiny.TinyAdListener;
import com.nordelin.ads.tiny.TinyAdManager;
import com.puzzlog.findChara.R;

/**
 * The app's launcher: shows an AdManager ad in the upper half of the screen and a TinyAdManager
 * ad in the lower half, logging what their listeners hear.
 */
public class AppActivity extends Activity {

	private static final String TAG = "AppActivity";

	private AdManager mAdManager;
	private TinyAdManager mTinyAdManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final FrameLayout adContainer = new FrameLayout(this);
		// Height 0 with weight 1 on both containers splits the vertical space equally, whatever
		// the screen size.
		layout.addView(adContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		final FrameLayout tinyAdContainer = new FrameLayout(this);
		layout.addView(tinyAdContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// Both managers take the same publisher id from the string resources.
		mAdManager = new AdManager(this, getString(R.string.publisher_id));
		mAdManager.setAdListener(new AdListener() {
			public void onReadyToPlayAd() {
				Log.d(TAG, "AdManager: onReadyToPlayAd");
				// The container is captured as final so that this callback, run once the ad is
				// ready, can place the ad in the top half.
				mAdManager.showAd(adContainer);
			}
			public void onFailedToPlayAd(ErrorCode errorCode) {
				Log.d(TAG, "AdManager: onFailedToPlayAd: " + errorCode);
			}
			public void onPlayingAd() {
				Log.d(TAG, "AdManager: onPlayingAd");
			}
			public void onCompletionAd() {
				Log.d(TAG, "AdManager: onCompletionAd");
			}
			public void onClickAd() {
				Log.d(TAG, "AdManager: onClickAd");
			}
			public void onMuteAd() {
				Log.d(TAG, "AdManager: onMuteAd");
			}
			public void onUnmuteAd() {
				Log.d(TAG, "AdManager: onUnmuteAd");
			}
			public void onCloseAd() {
				Log.d(TAG, "AdManager: onCloseAd");
			}
			public void onReplayAd() {
				Log.d(TAG, "AdManager: onReplayAd");
			}
		});
		mAdManager.setAdPlayTimeListener(new AdPlayTimeListener() {
			public void onStart() {
				Log.d(TAG, "AdManager: onStart");
			}
			public void onFirstQuartile() {
				Log.d(TAG, "AdManager: onFirstQuartile");
			}
			public void onMidpoint() {
				Log.d(TAG, "AdManager: onMidpoint");
			}
			public void onThirdQuartile() {
				Log.d(TAG, "AdManager: onThirdQuartile");
			}
		});
		// Loading starts only after both listeners are attached; showing the ad waits for the
		// ready callback above.
		mAdManager.load();

		mTinyAdManager = new TinyAdManager(this, getString(R.string.publisher_id));
		mTinyAdManager.setTinyAdListener(new TinyAdListener() {
			public void onReadyToPlayAd() {
				Log.d(TAG, "TinyAdManager: onReadyToPlayAd");
				// The tiny ad goes into the lower container by the same ready-then-show order.
				mTinyAdManager.showAd(tinyAdContainer);
			}
			public void onFailedToPlayAd(ErrorCode errorCode) {
				Log.d(TAG, "TinyAdManager: onFailedToPlayAd: " + errorCode);
			}
		});
		// Unlike AdManager, this manager receives its VAST tag URL as an argument to load, read
		// here from string resources.
		mTinyAdManager.load(getString(R.string.tiny_vast_tag_url));
	}

	@Override
	protected void onDestroy() {
		// Both managers are set in onCreate, so neither is null here; they are released before the
		// activity's own teardown.
		mAdManager.destroy();
		mTinyAdManager.destroy();
		super.onDestroy();
	}
}
