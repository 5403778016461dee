/*
 * Acts as the AdView's listener inside FullscreenActivity, answering the player's setting queries
 * with fixed values and forwarding playback events as broadcasts tagged with the AdManager
 * identifier from the intent. The constructor registers a receiver under an identifier kept in
 * shared preferences. destroy, called from the activity's onDestroy, exits fullscreen and
 * unregisters that receiver. onClose and onFailedToPlayAd end the activity through finish, which
 * in turn leads to destroy.
 */
package com.nordelin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.tiny.TinyAdManagerBroadcastReceiver;
import com.nordelin.common.Log;

import java.util.Random;

public class FullscreenManager implements AdViewListener {

    private AdConfiguration mAdConfiguration;
    private FullscreenActivity mActivity;
    /**
     * True on a first play and false on a PLAY_MORE replay; only onCompletion reads it.
     */
    private boolean mIsInterstitial;

    /**
     * Every outgoing broadcast carries this id; it is -1 when the intent lacked it.
     */
    private long mAdManagerBroadcastIdentifier;
    /**
     * Read or created by generateIdentifier, so it stays the same across launches while the
     * preference exists.
     */
    private long mAdActivityBroadcastIdentifier;
    private FullscreenActivityBroadcastReceiver mFullscreenActivityBroadcastReceiver;

    public FullscreenManager(FullscreenActivity activity, AdConfiguration adConfiguration, long adManagerBroadcastIdentifier, boolean isInterstitial) {
        mActivity = activity;
        mAdConfiguration = adConfiguration;
        mAdManagerBroadcastIdentifier = adManagerBroadcastIdentifier;
        mIsInterstitial = isInterstitial;

        // Register broadcast receiver
        registerBroadcastReceiver();
    }

    @Override
    public AdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    @Override
    public boolean isAutoPlayEnabled() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getBaseControlSize() {
        return Const.FULLSCREEN_CONTROL_SIZE;
    }

    @Override
    public int getBackgroundColor() {
        // Black at alpha 75 of 255, about 29% opaque.
        return Color.argb(75, 0, 0, 0);
    }

    @Override
    public boolean isReplayButtonEnabled() {
        return true;
    }

    @Override
    public boolean isSoundButtonEnabled() {
        return true;
    }

    @Override
    public boolean isCompletionReplayButtonEnabled() {
        return false;
    }

    @Override
    public boolean isClickActionDisabled() {
        return false;
    }

    @Override
    public boolean isPlaybackFromBeginningOnFullscreen() {
        return false;
    }

    @Override
    public boolean isEqualizerHidden() {
        return false;
    }

    @Override
    public void load() {
        // Loading is not supported here: any call throws at run time.
        throw new AndroidRuntimeException("this method is deprecated.");
    }

    @Override
    public void onPlaying() {
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_PLAYING);
    }

    @Override
    public void onStart() {
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_START);
    }

    @Override
    public void onFirstQuartile() {
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_FIRST_QUARTILE);
    }

    @Override
    public void onMidpoint() {
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_MIDPOINT);
    }

    @Override
    public void onThirdQuartile() {
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_THIRD_QUARTILE);
    }

    @Override
    public void onCompletion() {
        // Access to link
        if (!mIsInterstitial && mAdConfiguration.getVastAd().isAutoRedirectEnabled()) mAdConfiguration.getVastAd().clickThrough(mActivity);
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_COMPLETION);
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onClickThrough() {
        // The click is reported first, then the click-through target is opened.
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_CLICK_THROUGH);
        mAdConfiguration.getVastAd().clickThrough(mActivity);
    }

    @Override
    public void onThroughSkipOffset() {

    }

    @Override
    public void onUnmute() {
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_UNMUTE);
    }

    @Override
    public void onMute() {
        Log.d(this.toString() + ": onMute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_MUTE);
    }

    @Override
    public void onClose() {
        Log.d(this.toString() + ": onClose");
        // Auto-redirect opens the click-through on close as well, on first plays and replays
        // alike, before the activity is finished.
        if (mAdConfiguration.getVastAd().isAutoRedirectEnabled()) mAdConfiguration.getVastAd().clickThrough(mActivity);
        finish();
    }

    @Override
    public void onReplay() {
        Log.d(this.toString() + ": onReplay");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_REPLAY);
    }

    @Override
    public void onFailedToPlayAd(ErrorCode error) {
        Log.d(this.toString() + ": onFailedToPlayAd");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_FAILED_TO_PLAY);
        // The failure is broadcast first, then the activity is finished.
        finish();
    }

    @Override
    public void onAdViewVisible() {
        Log.d(this.toString() + ": onAdViewVisible");
    }

    @Override
    public void onAdViewInvisible() {
        Log.d(this.toString() + ": onAdViewInvisible");
        // Hiding the view is reported as ACTION_CLOSE.
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, TinyAdManagerBroadcastReceiver.ACTION_CLOSE);
    }

    public void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    public void destroy() {
        // Exit from fullscreen
        mAdConfiguration.getVastAd().exitFullscreen();
        unregisterBroadcastReceiver();
    }

    /**
     * Returns the id stored under identifierKey, or creates, stores and returns a new one. -1
     * marks an absent value, and the loop keeps drawing until the random long is above zero, so a
     * stored id is never -1 or 0 and later calls find it. apply writes to disk in the background,
     * but the in-memory preferences already hold the new value.
     */
    private Long generateIdentifier(String identifierKey) {
        SharedPreferences pref = mActivity.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Long broadcastId = pref.getLong(identifierKey, -1);
        if(broadcastId == -1) {
            long nextBroadcastId = 0;
            Random rand = new Random();
            do {
                nextBroadcastId = rand.nextLong();
            } while(nextBroadcastId <= 0);

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, nextBroadcastId);
            editor.apply();

            return nextBroadcastId;
        }
        return broadcastId;
    }

    private void registerBroadcastReceiver() {
        mAdActivityBroadcastIdentifier = generateIdentifier(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY);
        mFullscreenActivityBroadcastReceiver = new FullscreenActivityBroadcastReceiver(this, mAdActivityBroadcastIdentifier);
        // Registered against the activity; unregisterBroadcastReceiver undoes this in destroy.
        mFullscreenActivityBroadcastReceiver.register(mActivity);
    }

    private void unregisterBroadcastReceiver() {
        if (mFullscreenActivityBroadcastReceiver != null) {
            mFullscreenActivityBroadcastReceiver.unregister();
        }
    }
}
