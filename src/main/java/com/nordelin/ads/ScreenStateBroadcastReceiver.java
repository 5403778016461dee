/*
 * Forwards the system's screen-on and screen-off broadcasts to a listener between register and
 * unregister.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen turns on or off.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {

    public interface ScreenStateBroadcastReceiverListener {
        public void onScreenOn();

        public void onScreenOff();
    }

    private final ScreenStateBroadcastReceiverListener mListener;
    private Context mContext;

    public ScreenStateBroadcastReceiver(ScreenStateBroadcastReceiverListener listener) {
        mListener = listener;
    }

    public void register(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the given context rather than the local broadcast manager, because these
        // are system broadcasts, which Android delivers only to receivers registered at run time.
        mContext.registerReceiver(this, filter);
    }

    /**
     * Does nothing when not registered, so teardown code may call it more than once.
     */
    public void unregister() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            mListener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mListener.onScreenOff();
        }
    }
}
