/*
 * Shows an ad full screen from an AdConfiguration passed in the launching intent. onCreate adjusts
 * that configuration, builds a black full-window FrameLayout and hosts an AdView driven by a
 * FullscreenManager, which also carries the launching AdManager's broadcast identifier. onDestroy
 * has the manager exit fullscreen and drop its receiver.
 */
package com.nordelin.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FullscreenActivity extends Activity {

    private FullscreenManager mFullscreenManager;
    private AdView mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make this a fullscreen app
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Window features must be requested before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Get ad configuration
        Intent intent = getIntent();
        AdConfiguration adConfiguration =  (AdConfiguration)intent.getSerializableExtra(AdManager.AD_CONFIGURATION_KEY);
        // Turns off the fullscreen option on the ad and forces sound on for this playback.
        adConfiguration.getVastAd().setFullscreenEnabled(false);
        adConfiguration.getPlacementInfo().setSoundEnabled(true);

        // Play more or not
        boolean isFirstPlay = true;
        if (intent.getBooleanExtra("PLAY_MORE", false)) {
            // A PLAY_MORE launch is a replay: the skip offset becomes 0 and isFirstPlay becomes
            // false, which the manager receives as isInterstitial.
            adConfiguration.getPlacementInfo().setSkipOffset(0);
            isFirstPlay = false;
        }

        // Get AdManager identifier
        long adManagerBroadcastIdentifier = intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1);

        // Build activity contents
        FrameLayout base = new FrameLayout(this);
        base.setBackgroundColor(Color.BLACK);
        setContentView(base, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mFullscreenManager = new FullscreenManager(this, adConfiguration, adManagerBroadcastIdentifier, isFirstPlay);
        mPlayer = new AdView(mFullscreenManager, this);
        base.addView(mPlayer);

        // A replay shows the close button at once; a first play shows the link text instead.
        if (!isFirstPlay) {
            mPlayer.setCloseButtonHidden(false);
            mPlayer.showCloseButton();
        } else {
            mPlayer.setLinkTextHidden(false);
            mPlayer.showLinkText();
        }
    }

    @Override
    protected void onDestroy() {
        // Exits fullscreen on the shared ad and unregisters the receiver that the manager's
        // constructor registered.
        mFullscreenManager.destroy();
        super.onDestroy();
    }
}
