/*
 * Looks up the device's advertising id and limit-ad-tracking flag through Google Play services on
 * the shared AsyncTask pool, because the lookup blocks, then hands this object to the listener on
 * the main thread. The listener is called whether or not the lookup worked, so callers must allow
 * getAdvertisingId to return null.
 */
package com.nordelin.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.Log;

/**
 * The device's advertising id and limit-ad-tracking flag, asked of Google Play services off the
 * main thread; the listener hears on the main thread, with a null id if none could be had.
 */
public class AdvertisingIdInfo {

    public interface AdvertisingIdInfoListener {
        public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo);
    }

    private final Context mContext;
    private final AdvertisingIdInfoListener mListener;
    /**
     * Stays null until a lookup succeeds; a failed lookup leaves whatever an earlier request
     * stored here and in mLAT.
     */
    private String mAdvertisingId;
    private boolean mLAT;

    public AdvertisingIdInfo(Context context, AdvertisingIdInfoListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public void request() {
        AsyncTasks.safeExecuteOnExecutor(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any failure here, Play services being absent included, is caught below, so
                    // onPostExecute still runs and the listener is still told.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    mAdvertisingId = info.getId();
                    mLAT = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    Log.w("Advertising id is not available", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mListener.advertisingIdInfoIsReady(AdvertisingIdInfo.this);
            }
        });
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isLAT() {
        return mLAT;
    }
}
