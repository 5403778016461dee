/*
 * Relays full screen playback events to the ad manager over the in-process LocalBroadcastManager
 * bus. Senders call broadcastAction, which tags each intent with a numeric identifier and can
 * attach a serialized configuration. Each receiver drops intents whose identifier differs from its
 * own. On the close action it passes the carried configuration to onExitFullscreen. register
 * stores the context that unregister needs, and unregister clears it, so a repeated unregister
 * does nothing.
 */
package com.nordelin.ads.tiny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;
import com.nordelin.common.Log;

public class TinyAdManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared by every instance and built only once, by getIntentFilter.
     */
    private static IntentFilter sIntentFilter;
    private final TinyAdManager mAdManager;
    private final long mBroadcastIdentifier;

    private Context mContext;

    // Vast events
    public static final String ACTION_READY_TO_PLAY = "com.nordelin.action.readytoplay";
    public static final String ACTION_PLAYING = "com.nordelin.action.playing";
    public static final String ACTION_START = "com.nordelin.action.start";
    public static final String ACTION_FIRST_QUARTILE = "com.nordelin.action.firstquartile";
    public static final String ACTION_MIDPOINT = "com.nordelin.action.midpoint";
    public static final String ACTION_THIRD_QUARTILE = "com.nordelin.action.thirdquartile";
    public static final String ACTION_COMPLETION = "com.nordelin.action.completion";
    public static final String ACTION_CLICK = "com.nordelin.action.click";
    public static final String ACTION_CLICK_THROUGH = "com.nordelin.action.clickthrough";
    public static final String ACTION_UNMUTE = "com.nordelin.action.unmute";
    public static final String ACTION_MUTE = "com.nordelin.action.mute";
    public static final String ACTION_CLOSE = "com.nordelin.action.close";
    public static final String ACTION_REPLAY = "com.nordelin.action.replay";
    public static final String ACTION_FAILED_TO_PLAY = "com.nordelin.action.failedtoplay";
    public static final String ACTION_FINISH = "com.nordelin.action.finish";

    public TinyAdManagerBroadcastReceiver(final TinyAdManager adManager, long broadcastIdentifier) {
        mAdManager = adManager;
        mBroadcastIdentifier = broadcastIdentifier;
        // Building the filter here means register never passes a null filter.
        sIntentFilter = getIntentFilter();
    }

    /**
     * Sends through the application context's local broadcast manager, so only receivers in this
     * process get it. The identifier goes under the same key that onReceive compares.
     */
    static void broadcastAction(final Context context, final long broadcastIdentifier,
                                       final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Also attaches the configuration under "FULLSCREEN_CONFIGURATION", the key onReceive reads
     * for the close action.
     */
    static void broadcastAction(final Context context, final long broadcastIdentifier, final String action, TinyAdConfiguration adConfiguration) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        intent.putExtra("FULLSCREEN_CONFIGURATION", adConfiguration);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Lists all fifteen actions, but onReceive acts only on ACTION_CLOSE and ignores the rest.
     */
    public static IntentFilter getIntentFilter() {
        if (sIntentFilter == null) {
            sIntentFilter = new IntentFilter();

            sIntentFilter.addAction(ACTION_READY_TO_PLAY);
            sIntentFilter.addAction(ACTION_PLAYING);
            sIntentFilter.addAction(ACTION_START);

            sIntentFilter.addAction(ACTION_FIRST_QUARTILE);
            sIntentFilter.addAction(ACTION_MIDPOINT);
            sIntentFilter.addAction(ACTION_THIRD_QUARTILE);
            sIntentFilter.addAction(ACTION_COMPLETION);

            sIntentFilter.addAction(ACTION_CLICK);
            sIntentFilter.addAction(ACTION_CLICK_THROUGH);

            sIntentFilter.addAction(ACTION_UNMUTE);
            sIntentFilter.addAction(ACTION_MUTE);

            sIntentFilter.addAction(ACTION_CLOSE);
            sIntentFilter.addAction(ACTION_REPLAY);

            sIntentFilter.addAction(ACTION_FAILED_TO_PLAY);
            sIntentFilter.addAction(ACTION_FINISH);
        }

        return sIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("[AdManagerBroadcastReceiver] onReceive");
        if (mAdManager == null) {
            return;
        }

        // An intent without the extra reads as -1. The manager's generateIdentifier only produces
        // positive ids, so such an intent never matches.
        long receivedIdentifier = intent.getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1);
        if (mBroadcastIdentifier != receivedIdentifier) {
            return;
        }

        final String action = intent.getAction();
        // On close, the fullscreen configuration is handed back, which onAdViewVisible later
        // restores.
        if (ACTION_CLOSE.equals(action)) {
            // If the extra is missing, getSerializableExtra gives null, and that null is passed on
            // unchanged.
            TinyAdConfiguration adConfiguration = (TinyAdConfiguration)intent.getSerializableExtra("FULLSCREEN_CONFIGURATION");
            mAdManager.onExitFullscreen(adConfiguration);
        }
    }

    public void register(final Context context) {
        // Keeping the context marks this receiver as registered. Registering through the
        // application context keeps it from being tied to a single activity.
        mContext = context;

        try {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(this,
                    sIntentFilter);
        } catch (Exception e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
    }

    public void unregister() {
        // A null context means the receiver was never registered or is already unregistered, so a
        // second call is a no-op. Failures from the manager are ignored.
        if (mContext != null) {
            try {
                LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                        .unregisterReceiver(this);
            } catch (Exception e) {
                // nothing to do
            }

            mContext = null;
        }
    }

}
