/*
 * Plays the ad's VAST video in a full-screen, title-less activity built entirely in code. onCreate
 * reads the TinyAdConfiguration and a broadcast identifier from the launching intent and registers
 * for screen on/off events. It then lays out a black root with the video centred, a close button
 * top-end, sound toggles bottom-start, a link button bottom-end and a dimmed end-credit overlay
 * over the video, and hands the VastAd to the player. Player callbacks unmute on start, show the
 * end credits on completion and finish on error. Closing broadcasts ACTION_CLOSE with the
 * configuration before finishing, turning the screen off also finishes, and onDestroy unregisters
 * the receiver, ends full-screen mode on the VastAd and releases the player.
 */
package com.nordelin.ads.tiny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.ScreenStateBroadcastReceiver;
import com.nordelin.common.Log;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Views;

import java.io.IOException;

public class TinyFullscreenActivity extends Activity implements VastPlayer.VastVideoEventListener, ScreenStateBroadcastReceiver.ScreenStateBroadcastReceiverListener {

  /**
   * bundle key of the ad configuration
   */
  public static final String AD_CONFIGURATION_KEY = TinyAdManager.AD_CONFIGURATION_KEY;

  /**
   * Sent back in the close broadcast; it is -1 when the launching intent carries no identifier.
   */
  private long mBroadcastId;
  private Context mContext;
  /**
   * Read from the intent; its VastAd feeds the player, handles click-through, and is told to leave
   * full screen in onDestroy.
   */
  private TinyAdConfiguration mAdConfiguration;
  private VastPlayer mVideoView;
  private ImageView mCloseButton;
  private FrameLayout mEndcreditView;
  private ImageView mEndcreditReplayButton;
  private ImageView mEndcreditLinkButton;
  private ImageView mSoundOffButton;
  private ImageView mSoundOnButton;
  private ImageView mLinkButton;
  /**
   * Replaced on each registration; this activity is its listener, so onScreenOff is called here.
   */
  private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;

    // get passed content
    Intent intent = getIntent();
    // The intent must carry the configuration under AD_CONFIGURATION_KEY, because the next line
    // dereferences it at once.
    mAdConfiguration = (TinyAdConfiguration) intent.getSerializableExtra(AD_CONFIGURATION_KEY);
    Log.d("TinyFullscreenActivity on create. current time =" + mAdConfiguration.getVastAd().getCurrentTime());
    // Defaults to -1 when the extra is absent.
    mBroadcastId = getIntent().getLongExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, -1);

    // full screen settings
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    // Android requires requestWindowFeature before any content is added, so this must stay ahead
    // of setContentView below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    registerScreenStateBroadcastReceiver();


    // build the content view in code
    FrameLayout mainLayout = new FrameLayout(this
    );
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mainLayout.setLayoutParams(params);
    mainLayout.setBackgroundColor(Color.BLACK);
    setContentView(mainLayout);
    // init close button
    final int PADDING_FIVE = Dips.asIntPixels(5, this);
    {
      FrameLayout closeButtonLayout = new FrameLayout(this);
      closeButtonLayout.setBackgroundColor(Color.TRANSPARENT);
      closeButtonLayout.setPadding(PADDING_FIVE, PADDING_FIVE, PADDING_FIVE, PADDING_FIVE);
      FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Places the close button in the top-end corner of the black root.
      closeButtonLayoutParams.gravity = Gravity.END|Gravity.TOP;
      closeButtonLayout.setLayoutParams(closeButtonLayoutParams);
      mainLayout.addView(closeButtonLayout);

      mCloseButton = new ImageView(mContext);
      mCloseButton.setOnClickListener(new OnCloseListener());
      mCloseButton.setBackgroundColor(Color.TRANSPARENT);
      FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      mCloseButton.setLayoutParams(closeButtonParams);
      closeButtonLayout.addView(mCloseButton);
    }

    // init video
    final FrameLayout vidLayout = new FrameLayout(this);
    {
      FrameLayout.LayoutParams vidLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      vidLayoutParams.gravity = Gravity.CENTER;
      vidLayout.setLayoutParams(vidLayoutParams);
      // Keeps focus from reaching the player and overlay inside the video wrapper.
      vidLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      mainLayout.addView(vidLayout);

      mVideoView = new VastPlayer(this);
      FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      videoViewLayoutParams.gravity = Gravity.CENTER;
      vidLayout.setLayoutParams(videoViewLayoutParams);
      vidLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      mVideoView.setVastVideoEventListener(this);
      mVideoView.setOnClickListener(new OnClickThroughAdListener());
      // Tapping the video itself opens the click-through, the same as both link buttons.
      vidLayout.addView(mVideoView);

      // The listener is attached before the ad is set, so any callback triggered by setVastAd
      // reaches this activity.
      mVideoView.setVastAd(mAdConfiguration.getVastAd());
    }

    // init end credits
    {
      mEndcreditView = new FrameLayout(this
      );
      RelativeLayout.LayoutParams endcreditViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      mEndcreditView.setLayoutParams(endcreditViewParams);
      // Starts hidden; onCompletion shows it and a successful replay hides it again.
      mEndcreditView.setVisibility(View.INVISIBLE);
      mEndcreditView.setBackgroundColor(Color.argb(80, 0, 0, 0));
      // Added to the video wrapper after the player, so it covers only the video area and draws
      // above it.
      vidLayout.addView(mEndcreditView);

      final LinearLayout endCreditLayoutInner = new LinearLayout(mContext);
      FrameLayout.LayoutParams endcreditLayoutInnerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      endcreditLayoutInnerParams.gravity = Gravity.CENTER;
      endCreditLayoutInner.setLayoutParams(endcreditLayoutInnerParams);
      endCreditLayoutInner.setOrientation(LinearLayout.HORIZONTAL);
      mEndcreditView.addView(endCreditLayoutInner);

      mEndcreditReplayButton = new ImageView(this);
      RelativeLayout.LayoutParams replayButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      replayButtonLayoutParams.rightMargin = Dips.asIntPixels(20, mContext);
      mEndcreditReplayButton.setLayoutParams(replayButtonLayoutParams);
      mEndcreditReplayButton.setBackgroundColor(Color.TRANSPARENT);
      mEndcreditReplayButton.setOnClickListener(new OnReplayListener());
      endCreditLayoutInner.addView(mEndcreditReplayButton);

      mEndcreditLinkButton = new ImageView(this);
      RelativeLayout.LayoutParams linkButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      linkButtonLayoutParams.rightMargin = Dips.asIntPixels(20, mContext);
      mEndcreditLinkButton.setLayoutParams(linkButtonLayoutParams);
      mEndcreditLinkButton.setBackgroundColor(Color.TRANSPARENT);
      mEndcreditLinkButton.setOnClickListener(new OnClickThroughAdListener());
      endCreditLayoutInner.addView(mEndcreditLinkButton);
    }

    // init sound button
    {
      // Both sound buttons share one wrapper at bottom-start and overlap there; both start visible
      // until onPlaying calls unmute, which hides the sound-on button.
      FrameLayout soundButtonLayout = new FrameLayout(this);
      soundButtonLayout.setBackgroundColor(Color.TRANSPARENT);
      soundButtonLayout.setPadding(PADDING_FIVE, PADDING_FIVE, PADDING_FIVE, PADDING_FIVE);
      FrameLayout.LayoutParams soundButtonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      soundButtonLayoutParams.gravity = Gravity.BOTTOM|Gravity.START;
      soundButtonLayout.setLayoutParams(soundButtonLayoutParams);
      mainLayout.addView(soundButtonLayout);

      mSoundOffButton = new ImageView(this);
      mSoundOffButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      mSoundOffButton.setBackgroundColor(Color.TRANSPARENT);
      mSoundOffButton.setOnClickListener(new OnSoundOffListener());
      soundButtonLayout.addView(mSoundOffButton);

      mSoundOnButton = new ImageView(this);
      mSoundOnButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      mSoundOnButton.setBackgroundColor(Color.TRANSPARENT);
      mSoundOnButton.setOnClickListener(new OnSoundOnListener());
      soundButtonLayout.addView(mSoundOnButton);
    }

    // init action button
    {
      // Places the link button in the bottom-end corner; its click goes to the VastAd
      // click-through, as the video's does.
      FrameLayout detailButtonLayout = new FrameLayout(this);
      detailButtonLayout.setBackgroundColor(Color.TRANSPARENT);
      detailButtonLayout.setPadding(PADDING_FIVE, PADDING_FIVE, PADDING_FIVE, PADDING_FIVE);
      FrameLayout.LayoutParams detailButtonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      detailButtonLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
      detailButtonLayout.setLayoutParams(detailButtonLayoutParams);
      mainLayout.addView(detailButtonLayout);

      mLinkButton = new ImageView(this);
      mLinkButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      mLinkButton.setBackgroundColor(Color.TRANSPARENT);
      mLinkButton.setOnClickListener(new OnClickThroughAdListener());
      detailButtonLayout.addView(mLinkButton);
    }

    // If any asset fails to load, the activity ends through onError, which logs and finishes.
    try {
      Views.setImageFromAssets(mContext, mCloseButton, Const.UI_CLOSE_BUTTON_URL);
      Views.setImageFromAssets(mContext, mSoundOffButton, Const.UI_SOUND_OFF_BUTTON_URL);
      Views.setImageFromAssets(mContext, mSoundOnButton, Const.UI_SOUND_ON_BUTTON_URL);
      Views.setImageFromAssets(mContext, mLinkButton, Const.UI_LINK_BUTTON_URL);
      Views.setImageFromAssets(mContext, mEndcreditReplayButton, Const.UI_INLINE_REPLAY_BUTTON_URL);
      Views.setImageFromAssets(mContext, mEndcreditLinkButton, Const.UI_INLINE_LINK_BUTTON_URL);
    } catch (IOException e) {
      onError(ErrorCode.UNSPECIFIED);
    }

  }

  /**
   * Teardown runs after super: the screen receiver is dropped, the VastAd is told full screen has
   * ended, and the player is released.
   */
  @Override
  protected void onDestroy() {
    Log.d("TinyFullscreenActivity on destroy.");
    super.onDestroy();

    unregisterScreenStateBroadcastReceiver();

    mAdConfiguration.getVastAd().exitFullscreen();
    mVideoView.release();
  }

  private class OnSoundOffListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      mute();
    }
  }

  private class OnSoundOnListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      unmute();
    }
  }

  private class OnReplayListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      replay();
    }
  }

  private class OnCloseListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Sends ACTION_CLOSE with this activity's broadcast id and the configuration before
      // finishing, so the manager side learns of a user close.
      TinyAdManagerBroadcastReceiver.broadcastAction(mContext, mBroadcastId, TinyAdManagerBroadcastReceiver.ACTION_CLOSE, mAdConfiguration);
      finish();
    }
  }

  private class OnClickThroughAdListener implements View.OnClickListener {
    @Override
    public void onClick(final View v) {
      // Passes the click to the VastAd directly with this activity as context, rather than through
      // a manager.
      mAdConfiguration.getVastAd().clickThrough(mContext);
    }
  }

  /**
   * Only the buttons are null-checked; the player is set in onCreate and never cleared in this
   * class.
   */
  private void unmute() {
    if (mSoundOnButton != null) {
      mSoundOnButton.setVisibility(View.INVISIBLE);
    }
    if (mSoundOffButton != null) {
      mSoundOffButton.setVisibility(View.VISIBLE);
    }

    mVideoView.unmute();
  }

  private void mute() {
    if (mSoundOnButton != null) {
      mSoundOnButton.setVisibility(View.VISIBLE);
    }
    if (mSoundOffButton != null) {
      mSoundOffButton.setVisibility(View.INVISIBLE);
    }

    mVideoView.mute();
  }

  /**
   * Acts only when the player reports a playback state, e.g. after completion; a successful replay
   * also hides the end credits.
   */
  private void replay() {
    if (mVideoView != null && mVideoView.isInPlaybackState()) {
      mVideoView.replay();
      hideEndCredits();
    }
  }

  /**
   * Always unmutes when playback starts, so full-screen play begins with sound on and the
   * sound-off button showing.
   */
  @Override
  public void onPlaying() {
    unmute();
  }

  @Override
  public void onCompletion() {
    showEndCredits();
  }

  /**
   * Logs and closes the activity; this path sends no close broadcast.
   */
  @Override
  public void onError(ErrorCode errorCode) {
    Log.e(errorCode);
    finish();
  }

  /**
   * Unregisters any earlier receiver first, then creates and registers a new one with this
   * activity as listener, so at most one stays registered.
   */
  private void registerScreenStateBroadcastReceiver() {
    Log.d("register");
    unregisterScreenStateBroadcastReceiver();

    mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
    mScreenStateBroadcastReceiver.register(mContext);
  }

  /**
   * Does nothing before the first registration; the reference is kept after unregistering.
   */
  private void unregisterScreenStateBroadcastReceiver() {
    Log.d("unregister");
    if (mScreenStateBroadcastReceiver != null) {
      mScreenStateBroadcastReceiver.unregister();
    }
  }

  @Override
  public void onScreenOn() {
  }

  /**
   * Screen off closes the activity without sending the close broadcast.
   */
  @Override
  public void onScreenOff() {
    finish();
  }

  /**
   * Only the overlay is toggled; the sound and link buttons stay visible throughout.
   */
  private void showEndCredits() {
    mEndcreditView.setVisibility(View.VISIBLE);
  }

  private void hideEndCredits() {
    mEndcreditView.setVisibility(View.INVISIBLE);
  }


}
