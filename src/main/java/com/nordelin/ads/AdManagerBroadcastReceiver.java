package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.tiny.TinyAdManagerBroadcastReceiver;

/**
 * Hands the events of a FullscreenActivity, sent by its FullscreenManager, to the AdManager that
 * opened it, so the app's listeners hear them as they do inline. Acts only on intents carrying
 * its own identifier; the actions are TinyAdManagerBroadcastReceiver's.
 */
public class AdManagerBroadcastReceiver extends BroadcastReceiver {

    private final AdManager mAdManager;
    private final long mBroadcastIdentifier;
    /**
     * Set while registered and null otherwise; onReceive ignores every intent while it is null.
     */
    private Context mContext;

    /**
     * An identifier of -1 also matches intents that carry no identifier, since onReceive reads -1
     * as the default.
     */
    public AdManagerBroadcastReceiver(AdManager adManager, long broadcastIdentifier) {
        mAdManager = adManager;
        mBroadcastIdentifier = broadcastIdentifier;
    }

    /**
     * Sent through the application context's local broadcast manager, where register listens, so
     * the intent stays inside this process and the identifier picks out one receiver.
     */
    static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts already on their way when it was unregistered are not acted on.
        if (mContext == null || mBroadcastIdentifier != intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1)) {
            return;
        }
        final String action = intent.getAction();
        if (TinyAdManagerBroadcastReceiver.ACTION_PLAYING.equals(action)) {
            mAdManager.onPlaying();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_START.equals(action)) {
            mAdManager.onStart();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_FIRST_QUARTILE.equals(action)) {
            mAdManager.onFirstQuartile();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_MIDPOINT.equals(action)) {
            mAdManager.onMidpoint();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_THIRD_QUARTILE.equals(action)) {
            mAdManager.onThirdQuartile();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_COMPLETION.equals(action)) {
            mAdManager.onCompletion();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_CLICK_THROUGH.equals(action)) {
            // The fullscreen activity has opened the browser already: only the listener is told.
            if (mAdManager.getAdClickThroughListener() != null) {
                mAdManager.getAdClickThroughListener().onRedirectToBrowser();
            }
        } else if (TinyAdManagerBroadcastReceiver.ACTION_UNMUTE.equals(action)) {
            mAdManager.onUnmute();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_MUTE.equals(action)) {
            mAdManager.onMute();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_REPLAY.equals(action)) {
            mAdManager.onReplay();
        } else if (TinyAdManagerBroadcastReceiver.ACTION_FAILED_TO_PLAY.equals(action)) {
            // The fullscreen broadcast carries no cause, so the error handed on is always
            // UNSPECIFIED.
            mAdManager.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
        } else if (TinyAdManagerBroadcastReceiver.ACTION_CLOSE.equals(action)) {
            // The fullscreen activity is gone: later closes of the same activity are not told.
            unregister();
            mAdManager.onClose();
        }
    }

    /**
     * The local broadcast manager holds this receiver until unregister is called, so call it once
     * the ad is done.
     */
    public void register(Context context) {
        mContext = context;
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(this,
                TinyAdManagerBroadcastReceiver.getIntentFilter());
    }

    /**
     * A second call does nothing, since the context has been cleared.
     */
    public void unregister() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(this);
            mContext = null;
        }
    }
}
