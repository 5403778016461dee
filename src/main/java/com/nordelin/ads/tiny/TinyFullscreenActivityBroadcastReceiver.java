/*
 * Lets other code finish a specific TinyFullscreenActivity through app-local broadcasts.
 * broadcastAction sends an intent carrying an action and an identifier through
 * LocalBroadcastManager. Each receiver registers with the shared ACTION_FINISH filter and finishes
 * its activity only when the identifier it receives equals its own. unregister does nothing unless
 * register ran first.
 */
package com.nordelin.ads.tiny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.Const;

public class TinyFullscreenActivityBroadcastReceiver extends BroadcastReceiver {
  public static final String ACTION_FINISH = "com.nordelin.action.activity.finish";

  /**
   * Shared by all instances and created lazily once; the constructor makes sure it exists before
   * register uses it.
   */
  private static IntentFilter sIntentFilter;
  private final long mBroadcastIdentifier;
  private final TinyFullscreenActivity mActivity;
  private Context mContext;

  public TinyFullscreenActivityBroadcastReceiver(final TinyFullscreenActivity activity,
      final long broadcastIdentifier) {
    mActivity = activity;
    mBroadcastIdentifier = broadcastIdentifier;
    sIntentFilter = getHtmlInterstitialIntentFilter();
  }

  static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
    Intent intent = new Intent(action);
    intent.putExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, broadcastIdentifier);

    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
  }

  public static IntentFilter getHtmlInterstitialIntentFilter() {
    if (sIntentFilter == null) {
      sIntentFilter = new IntentFilter();
      sIntentFilter.addAction(ACTION_FINISH);
    }
    return sIntentFilter;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    if (mActivity != null) {
      // An intent without the identifier reads as -1, so it matches only a receiver built with -1.
      final long receivedIdentifier = intent.getLongExtra(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY, -1);

      if (mBroadcastIdentifier == receivedIdentifier) {
        final String action = intent.getAction();

        if (ACTION_FINISH.equals(action)) {
          mActivity.finish();
        }
      }
    }
  }

  public void register(final Context context) {
    mContext = context;
    // Goes through the application context's LocalBroadcastManager, the same one broadcastAction
    // sends through, so senders and receivers meet.
    LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(this, sIntentFilter);
  }

  public void unregister() {
    // mContext doubles as the registered flag; clearing it makes a second unregister do nothing.
    if (mContext != null) {
      LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(this);
      mContext = null;
    }
  }
}
