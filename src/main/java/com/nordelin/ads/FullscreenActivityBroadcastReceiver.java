/*
 * Lets code outside a FullscreenActivity close it. broadcastAction posts a finish intent stamped
 * with an identifier on the app-wide LocalBroadcastManager. Each registered receiver calls finish
 * on its FullscreenManager only when both the identifier and the action match, so other open
 * activities are left alone.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Finishes one FullscreenActivity, through its FullscreenManager, when a finish broadcast
 * carries the matching identifier.
 */
public class FullscreenActivityBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_FINISH = "com.nordelin.action.activity.finish";

    private final FullscreenManager mFullscreenManager;
    private final long mBroadcastIdentifier;
    private Context mContext;

    public FullscreenActivityBroadcastReceiver(FullscreenManager fullscreenManager, long broadcastIdentifier) {
        mFullscreenManager = fullscreenManager;
        mBroadcastIdentifier = broadcastIdentifier;
    }

    static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
        Intent intent = new Intent(action);
        intent.putExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the identifier extra reads as -1, so it is ignored unless this
        // receiver was itself made with -1.
        if (mBroadcastIdentifier == intent.getLongExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, -1)
                && ACTION_FINISH.equals(intent.getAction())) {
            mFullscreenManager.finish();
        }
    }

    /**
     * Registered with the local broadcast manager, where broadcastAction sends.
     */
    public void register(Context context) {
        mContext = context;
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(this,
                new IntentFilter(ACTION_FINISH));
    }

    /**
     * Does nothing if the receiver was never registered or is already unregistered, because
     * clearing mContext makes every later call a no-op.
     */
    public void unregister() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(this);
            mContext = null;
        }
    }
}
