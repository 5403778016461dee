/*
 * Hosts an inline video ad: a VastPlayer fills the width, a pair of sound toggle buttons sits
 * bottom-start, and a full-size end-credit overlay with replay and link buttons is layered above
 * them. The public constructor takes a TinyAdManager, builds the view tree in code, and starts
 * playback at once if the manager is already ready; otherwise startAd must be called later for
 * playback to begin. Player callbacks drive the UI: onPlaying applies the placement's sound
 * setting, onCompletion shows the end credits, and onError releases everything and reports to the
 * manager. Clicks and window visibility changes are forwarded to the manager. After reset or close
 * releases the player, the control calls do nothing.
 */
package com.nordelin.ads.tiny;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;
import com.nordelin.common.Log;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Views;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TinyAdView extends FrameLayout implements VastPlayer.VastVideoEventListener {

  /**
   * Supplies readiness and the ad configuration, and receives click, visibility and failure
   * events; only the two-argument constructor sets it.
   */
  private TinyAdManager mAdManager;
  /**
   * Taken from the manager on each successful startAd and cleared by reset; onPlaying reads its
   * placement info to pick the sound state.
   */
  private TinyAdConfiguration mAdConfiguration;
  /**
   * Set to null by reset, so mute, unmute, replay and startAd each check it for null before use.
   */
  private VastPlayer mVastPlayer;

  /**
   * Holds the two sound buttons; it is shown during playback and hidden while the end credits are
   * up.
   */
  private FrameLayout mControlWrapLayout;
  private ImageView mSoundOffButton;
  private ImageView mSoundOnButton;
  /**
   * Dimmed overlay over the whole view holding the replay and link buttons, shown when playback
   * completes.
   */
  private FrameLayout mEndCreditLayout;
  private ImageView mReplayButton;
  private ImageView mLinkButton;

  private Context mContext;

  /**
   * True from a successful startAd until the player reports onPlaying or reset runs; while true,
   * the view becoming visible is not reported to the manager.
   */
  private boolean isPreparing;

  /**
   * Constructor
   */
  public TinyAdView(final Context context, final TinyAdManager adManager) {
    super(context);
    this.mContext = context;
    this.mAdManager = adManager;
    init();
  }

  /**
   * Always throws after the super call; callers must use the constructor that takes a
   * TinyAdManager.
   */
  public TinyAdView(final Context context) {
    super(context);
    throw new AndroidRuntimeException("Default constructor cannot use.");
  }

  public TinyAdView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.mContext = context;
    initWithAttrs(context, attrs);
  }

  public TinyAdView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    this.mContext = context;
    initWithAttrs(context, attrs);
  }

  /**
   * Children are added in draw order, since a FrameLayout draws later children on top: player at
   * the bottom, then the sound controls, then the end-credit overlay.
   */
  private void init() {
    this.isPreparing = false;

    this.setBackgroundColor(Color.TRANSPARENT);
    // Keeps focus from reaching the player and buttons inside this view.
    this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    FrameLayout.LayoutParams thisLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    thisLayoutParams.gravity = Gravity.CENTER;
    this.setLayoutParams(thisLayoutParams);

    mVastPlayer = new VastPlayer(mContext);
    mVastPlayer.setVastVideoEventListener(this);
    mVastPlayer.setOnClickListener(new OnClickAdListener());
    mVastPlayer.setBackgroundColor(Color.TRANSPARENT);
    mVastPlayer.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    FrameLayout.LayoutParams vastLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    vastLayoutParams.gravity = Gravity.CENTER;
    mVastPlayer.setLayoutParams(vastLayoutParams);
    this.addView(mVastPlayer);

    mControlWrapLayout = new FrameLayout(mContext);
    FrameLayout.LayoutParams controlWrapParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Pins the sound controls to the bottom-start corner over the video.
    controlWrapParams.gravity = Gravity.BOTTOM|Gravity.START;
    mControlWrapLayout.setLayoutParams(controlWrapParams);
    this.addView(mControlWrapLayout);

    mSoundOffButton = new ImageView(mContext);
    mSoundOffButton.setOnClickListener(new OnSoundOffListener());
    mSoundOffButton.setBackgroundColor(Color.TRANSPARENT);
    // Both sound buttons start invisible; onPlaying makes one of them visible through mute or
    // unmute.
    mSoundOffButton.setVisibility(View.INVISIBLE);
    FrameLayout.LayoutParams soundOffParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Both buttons sit centred in the same wrapper, so they overlap and only the visible one can
    // be seen and tapped.
    soundOffParams.gravity = Gravity.CENTER;
    mSoundOffButton.setLayoutParams(soundOffParams);
    mControlWrapLayout.addView(mSoundOffButton);

    mSoundOnButton = new ImageView(mContext);
    mSoundOnButton.setOnClickListener(new OnSoundOnListener());
    mSoundOnButton.setBackgroundColor(Color.TRANSPARENT);
    mSoundOnButton.setVisibility(View.INVISIBLE);
    FrameLayout.LayoutParams soundOnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    soundOnParams.gravity = Gravity.CENTER;
    mSoundOnButton.setLayoutParams(soundOnParams);
    mControlWrapLayout.addView(mSoundOnButton);

    mEndCreditLayout = new FrameLayout(mContext);
    // Alpha 80 out of 255 gives a translucent black tint over the player beneath.
    mEndCreditLayout.setBackgroundColor(Color.argb(80, 0, 0, 0));
    FrameLayout.LayoutParams endcreditWrapParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mEndCreditLayout.setLayoutParams(endcreditWrapParams);
    // Added last so it draws above the player and the controls; it starts visible, and startAd
    // hides it through hideEndCredits.
    this.addView(mEndCreditLayout);

    final LinearLayout endCreditLayoutInner = new LinearLayout(mContext);
    FrameLayout.LayoutParams endcreditLayoutInnerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    endcreditLayoutInnerParams.gravity = Gravity.CENTER;
    endCreditLayoutInner.setLayoutParams(endcreditLayoutInnerParams);
    endCreditLayoutInner.setOrientation(LinearLayout.HORIZONTAL);
    mEndCreditLayout.addView(endCreditLayoutInner);

    mReplayButton = new ImageView(mContext);
    mReplayButton.setOnClickListener(new OnReplayListener());
    mReplayButton.setBackgroundColor(Color.TRANSPARENT);
    RelativeLayout.LayoutParams replayButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Leaves a gap after the replay button so it does not touch the link button in the horizontal
    // row.
    replayButtonLayoutParams.rightMargin = Dips.asIntPixels(20, mContext);
    mReplayButton.setLayoutParams(replayButtonLayoutParams);
    endCreditLayoutInner.addView(mReplayButton);

    mLinkButton = new ImageView(mContext);
    mLinkButton.setOnClickListener(new OnClickThroughAdListener());
    mLinkButton.setBackgroundColor(Color.TRANSPARENT);
    RelativeLayout.LayoutParams linkButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    linkButtonLayoutParams.rightMargin = Dips.asIntPixels(20, mContext);
    mLinkButton.setLayoutParams(linkButtonLayoutParams);
    endCreditLayoutInner.addView(mLinkButton);

    // If an asset fails to load, the failure is logged and reported to the manager, but
    // construction continues and may still start the ad below.
    try {
      Views.setImageFromAssets(mContext, mSoundOffButton, Const.UI_SOUND_OFF_BUTTON_URL);
      Views.setImageFromAssets(mContext, mSoundOnButton, Const.UI_SOUND_ON_BUTTON_URL);
      Views.setImageFromAssets(mContext, mReplayButton, Const.UI_INLINE_REPLAY_BUTTON_URL);
      Views.setImageFromAssets(mContext, mLinkButton, Const.UI_INLINE_LINK_BUTTON_URL);
    } catch (IOException e) {
      Log.e(ErrorCode.UNSPECIFIED, e);
      mAdManager.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
    }


    // Starts playback immediately when the ad is already loaded at the time the view is built.
    if (mAdManager.isReady()) {
      startAd();
    }
  }

  private void initWithAttrs(final Context context, final AttributeSet attrs) {
  }

  /**
   * Does nothing while the manager is not ready, so calling it early is harmless, or once reset
   * has released the player.
   */
  protected void startAd() {
    Log.d(this.toString() + ": startAd");

    // Requires both a ready manager and a live player. The configuration is fetched fresh each
    // time, and the end credits are hidden so a restarted ad shows the sound controls again.
    if (mAdManager.isReady() && mVastPlayer != null) {
      hideEndCredits();
      mAdConfiguration = mAdManager.getAdConfiguration();
      mVastPlayer.setVastAd(mAdConfiguration.getVastAd());
      // Cleared in onPlaying; until then, onWindowVisibilityChanged holds back visible
      // notifications.
      isPreparing = true;
    }
  }

  /**
   * Releases playback before detaching, so no player keeps running once the view is removed.
   */
  public void close() {
    reset();
    Views.removeFromParent(this);
  }

  /**
   * Nulls the player after release, so after reset mute, unmute, startAd and replay are ignored.
   */
  public void reset() {
    // Pauses before releasing; because of the null check, a second reset only clears the fields
    // again.
    if (mVastPlayer != null) {
      mVastPlayer.pause();
      mVastPlayer.release();
    }
    mVastPlayer = null;
    mAdConfiguration = null;

    isPreparing = false;
  }

  private class OnSoundOffListener implements OnClickListener {
    @Override
    public void onClick(View view) {
      mute();
    }
  }

  private class OnSoundOnListener implements OnClickListener {
    @Override
    public void onClick(View view) {
      unmute();
    }
  }

  private class OnReplayListener implements OnClickListener {
    @Override
    public void onClick(View view) {
      replay();
    }
  }

  private class OnCloseListener implements OnClickListener {
    @Override
    public void onClick(View view) {
      close();
    }
  }

  /**
   * Shows the sound-off button, whose tap calls mute, and hides the sound-on button, so the
   * visible button always reverses the current state.
   */
  private void unmute() {
    if (mSoundOnButton != null) {
      mSoundOnButton.setVisibility(View.INVISIBLE);
    }
    if (mSoundOffButton != null) {
      mSoundOffButton.setVisibility(View.VISIBLE);
    }

    if (mVastPlayer != null) {
      mVastPlayer.unmute();
    }
  }

  /**
   * Mirror of unmute: shows the sound-on button, whose tap calls unmute, and silences the player.
   */
  private void mute() {
    if (mSoundOnButton != null) {
      mSoundOnButton.setVisibility(View.VISIBLE);
    }
    if (mSoundOffButton != null) {
      mSoundOffButton.setVisibility(View.INVISIBLE);
    }

    if (mVastPlayer != null) {
      mVastPlayer.mute();
    }
  }

  /**
   * Acts only when the player reports a playback state; otherwise a replay tap is ignored and the
   * end credits stay up.
   */
  private void replay() {
    if (mVastPlayer != null && mVastPlayer.isInPlaybackState()) {
      mVastPlayer.replay();
      hideEndCredits();
    }
  }

  /**
   * Ends the preparing phase and sets sound from the placement; for example, isSoundEnabled false
   * leads to mute(), which leaves the sound-on button showing.
   */
  @Override
  public void onPlaying() {
    isPreparing = false;
    if(mAdConfiguration.getPlacementInfo().isSoundEnabled()) {
      unmute();
    } else {
      mute();
    }
  }

  /**
   * Swaps the sound controls for the end-credit overlay.
   */
  @Override
  public void onCompletion() {
    showEndCredits();
  }

  /**
   * Releases the player first, so the manager is told of the failure only after local playback
   * resources are gone.
   */
  @Override
  public void onError(ErrorCode errorCode) {
    reset();
    mAdManager.onFailedToPlayAd(errorCode);
  }

  private class OnClickAdListener implements OnClickListener {
    @Override
    public void onClick(final View v) {
      Log.d(toString() + ": onClick");
      // Clicks on the player are dropped unless the manager is ready.
      if (mAdManager.isReady()) {
        mAdManager.onClick();
      }
    }
  }

  private class OnClickThroughAdListener implements OnClickListener {
    @Override
    public void onClick(final View v) {
      Log.d(toString() + ": onClick");
      if (mAdManager.isReady()) {
        mAdManager.onClickThrough();
      }
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    Log.d(this.toString() + ": onWindowVisibilityChanged:" + visibility);
    super.onWindowVisibilityChanged(visibility);

    // VISIBLE reaches the manager only when no ad is being prepared; any other visibility,
    // INVISIBLE or GONE, is always reported as invisible.
    if(visibility == View.VISIBLE) {
      if (!isPreparing) {
        mAdManager.onAdViewVisible();
      }
    } else {
      mAdManager.onAdViewInvisible();
    }
  }

  /**
   * showEndCredits and hideEndCredits toggle the overlay and the sound controls in opposite
   * directions, so only one set is on screen at a time.
   */
  private void showEndCredits() {
    mEndCreditLayout.setVisibility(View.VISIBLE);
    mControlWrapLayout.setVisibility(View.INVISIBLE);
  }

  private void hideEndCredits() {
    mEndCreditLayout.setVisibility(View.INVISIBLE);
    mControlWrapLayout.setVisibility(View.VISIBLE);
  }
}
