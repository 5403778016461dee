/*
 * Plays a video ad in a FrameLayout, stacking a video surface, replay, close and sound buttons, a
 * link label, an end-credit image and an optional equalizer sprite, and reports playback events to
 * an AdViewListener. startAd takes an AdConfiguration from the listener, loads its media URL and
 * starts a Runner, which posts process() to the UI thread every 100 ms. process plays or pauses as
 * the view enters or leaves the screen and fires start and quartile events on the VAST ad. reset
 * stops the loop and clears the configuration so startAd can run again; close, errors, detaching
 * and a hidden window all pass through it.
 */
package com.nordelin.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetImageViewBitmapTask;
import com.nordelin.common.Log;
import com.nordelin.common.SpriteImageLoader;
import com.nordelin.common.SpriteImageView;
import com.nordelin.common.VideoView;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Strings;
import com.nordelin.common.util.Views;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

/**
 * Child views are stacked in the order init adds them, so the video sits at the bottom and each
 * later control draws above it.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AdView extends FrameLayout implements VideoView.VideoViewListener {

	private boolean mCloseButtonHidden;
	private boolean mLinkTextHidden;
	/**
	 * Null until startAd succeeds and set back to null by reset; startAd only proceeds while it is
	 * null, so one ad runs per start.
	 */
	private AdConfiguration mAdConfiguration;
	/**
	 * Supplies readiness, style options and the ad configuration, and receives every playback and
	 * UI event this view reports.
	 */
	private AdViewListener mAdManager;
	private VideoView mVideoView;
	private ImageView mReplayButton;
	private ImageView mSoundOnButton;
	private ImageView mSoundOffButton;
	private ImageView mCloseButton;
	private ImageView mCompletionReplayButton;
	private ImageView mEndCreditImage;
	private SpriteImageView imgEqualizer;
	private Context mContext;
	private TextView mLinkText;
	/**
	 * Viewability seen on the previous process() tick; only a change from this value triggers
	 * onInView or onOutView.
	 */
	private boolean mIsViewable;
	/**
	 * Holds this view only weakly, so the polling loop ends once the view is collected.
	 */
	private final Runner videoLoop = new Runner(this);
	/**
	 * Records the last mute or unmute so hideEndCredits can restore the matching sound button
	 * after a replay.
	 */
	private boolean mSoundEnabled;

	// region: Constructors

	public AdView(Context context) {
		super(context);
		// Creation without an AdViewListener is refused, because init and every callback read
		// settings from the listener.
		throw new AndroidRuntimeException("Default constructor cannot use.");
	}

	// needed for inflate from xml
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initWithAttrs(context, attrs);
	}
	
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initWithAttrs(context, attrs);
	}

	public AdView(AdViewListener manager, Context context) {
		super(context);
		mContext = context;
		// The listener must be set before init, which reads the background colour, control size
		// and enabled features from it.
		mAdManager = manager;
		init();
		// If the listener is not ready yet, the caller has to call startAd later; nothing here
		// retries.
		if (mAdManager.isReady()) {
			startAd();
		}
	}

	// endregion: Constructors

	public boolean isCloseButtonHidden() {
		return mCloseButtonHidden;
	}

	public void setCloseButtonHidden(boolean closeButtonHidden) {
		mCloseButtonHidden = closeButtonHidden;
	}

	public boolean isLinkTextHidden() {
		return mLinkTextHidden;
	}

	public void setLinkTextHidden(boolean linkTextHidden) {
		mLinkTextHidden = linkTextHidden;
	}

	private void init() {
		mIsViewable = false;
		mLinkTextHidden = true;
		mCloseButtonHidden = true;

		// A hardware layer is requested for the whole ad view, including the video and overlays.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		this.setBackgroundColor(mAdManager.getBackgroundColor());

		// Blocking descendant focus keeps key focus on this container instead of on the individual
		// buttons.
		this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// video
		mVideoView = new VideoView(mContext);
		mVideoView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mVideoView.setVideoViewListener(this);
		if (!mAdManager.isClickActionDisabled()) {
			mVideoView.setOnClickListener(new OnClickAdListener());
		}
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		this.addView(mVideoView, layoutParams);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;

		// replay button
		mCompletionReplayButton = new ImageView(mContext);
		// Starts hidden and is shown by startAd when autoplay is off or by showEndCredits after
		// completion; its image loads asynchronously, so it may be blank briefly.
		mCompletionReplayButton.setVisibility(View.INVISIBLE);
		mCompletionReplayButton.setBackgroundColor(0x00000000);
		mCompletionReplayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mCompletionReplayButton.setOnClickListener(new OnReplayListener());
		addView(mCompletionReplayButton, lp);
		AsyncTasks
				.safeExecuteOnExecutor(
						new HttpGetImageViewBitmapTask(mContext,
								mCompletionReplayButton),
						"http://cdn.videoads.example/ui/uvat-2.x/play.png");

		// end credit image
		mEndCreditImage = new ImageView(mContext);
		mEndCreditImage.setVisibility(View.INVISIBLE);
		mEndCreditImage.setBackgroundColor(0x00000000);
		addView(mEndCreditImage, lp);

		// link text
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Padding is scaled by screen density and floored, so the padding constant is in
		// density-independent units.
		int padding = (int) Math.floor(Const.BASE_PADDING_PIX * scale);
		mLinkText = new TextView(mContext);
		// The label gets a random view id from SecureRandom.
		mLinkText.setId(new SecureRandom().nextInt());
		mLinkText.setTextColor(Color.WHITE);
		mLinkText.setTextSize(12);
		mLinkText.setPadding(padding * 2, padding, padding * 2, padding);
		mLinkText.setGravity(Gravity.CENTER);
		mLinkText.setVisibility(View.INVISIBLE);

		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.argb(128, 0, 0, 0));
		gd.setStroke(1, Color.WHITE);
		gd.setCornerRadius(7.5f);
		mLinkText.setBackgroundDrawable(gd);

		mLinkText.setOnClickListener(new OnClickThroughAdListener());
		LayoutParams ltl = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ltl.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		ltl.setMargins(padding, padding, padding, padding);
		addView(mLinkText, ltl);

		// controls
		int baseControlSize = mAdManager.getBaseControlSize();
		// The close button stays invisible until the skip offset is passed, when
		// onThroughSkipOffset shows it.
		mCloseButton = createImageButton(baseControlSize, baseControlSize,
				Gravity.END | Gravity.TOP,
				"http://cdn.videoads.example/ui/uvat-2.x/close.png");
		mCloseButton.setVisibility(View.INVISIBLE);
		mCloseButton.setOnClickListener(new OnCloseListener());
		addView(mCloseButton);
		
		// The replay and sound buttons are created even when disabled, because other methods
		// change their visibility without null checks; disabled ones are simply never added to the
		// layout.
		mReplayButton = createImageButton(baseControlSize,
				baseControlSize, Gravity.START | Gravity.BOTTOM,
				"http://cdn.videoads.example/ui/uvat-2.x/replay.png");
		if (mAdManager.isReplayButtonEnabled()) {
			mReplayButton.setVisibility(View.INVISIBLE);
			mReplayButton.setOnClickListener(new OnReplayListener());
			addView(mReplayButton);
		}

		mSoundOffButton = createImageButton(baseControlSize,
				baseControlSize, Gravity.START | Gravity.BOTTOM,
				"http://cdn.videoads.example/ui/uvat-2.x/soundon.png");
		mSoundOnButton = createImageButton(baseControlSize,
				baseControlSize, Gravity.START | Gravity.BOTTOM,
				"http://cdn.videoads.example/ui/uvat-2.x/soundoff.png");
		if (mAdManager.isSoundButtonEnabled()) {
			mSoundOffButton.setVisibility(View.INVISIBLE);
			mSoundOffButton.setOnClickListener(new OnSoundOffListener());
			addView(mSoundOffButton);

			mSoundOnButton.setVisibility(View.INVISIBLE);
			mSoundOnButton.setOnClickListener(new OnSoundOnListener());
			addView(mSoundOnButton);
		}
		
		if (!mAdManager.isEqualizerHidden()) {
			imgEqualizer = new SpriteImageView(mContext);
			// The sprite sheet is configured before the image loader runs so frames can be sliced
			// when the bitmap arrives.
			imgEqualizer.setSpriteSheetConfig(8, 200, 100);
			new SpriteImageLoader(imgEqualizer).execute("http://cdn.videoads.example/ui/uvat-2.x/equalizer.png");

			LayoutParams lpImgEq = new LayoutParams(
					Math.round(20 * scale), Math.round(20 * scale));
			lpImgEq.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			imgEqualizer.setLayoutParams(lpImgEq);
			addView(imgEqualizer, lpImgEq);
		}
	}

	// region: inflate from xml

	private void initWithAttrs(Context context, AttributeSet attrs) {

	}
	
	// endregion: inflate from xml

	// region: Click listeners. click, click through, replay, close, sound
	private class OnClickAdListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(toString() + ": onClick");
			// Clicks before the listener is ready are ignored, so no click is reported without an
			// ad loaded.
			if (mAdManager.isReady()) {
				mAdManager.onClick();
			}
		}
	}

	private class OnClickThroughAdListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(toString() + ": onClick");
			if (mAdManager.isReady()) {
				mAdManager.onClickThrough();
			}
		}
	}

	private class OnReplayListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(toString() + ": onClick");
			replay();
		}
	}

	private class OnCloseListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(toString() + ": onClick");
			close();
		}
	}

	private class OnSoundOnListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(toString() + ": onClick");
			unmute();
		}
	}

	private class OnSoundOffListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			Log.d(toString() + ": onClick");
			mute();
		}
	}

	// endregion: Click listeners. click, click through, replay, close, sound

	// region: Ad lifecycle. Start, Close, Reset, Failed

	public void startAd() {
		Log.d(toString() + ": startAd");
		// Does nothing if the listener is not ready or an ad is already configured; reset clears
		// the configuration to allow a new start.
		if (mAdManager.isReady() && mAdConfiguration == null) {
			try {
				mAdConfiguration = mAdManager.getAdConfiguration();
				mVideoView.setVideoURL(mAdConfiguration.getVastAd()
						.getBestMediaFileUrl());

				// The end-credit image is fetched now so it is ready when onCompletion shows it;
				// an empty URL leaves the image view blank.
				if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd()
						.getEndCreditImageUrl())) {
					AsyncTasks.safeExecuteOnExecutor(
							new HttpGetImageViewBitmapTask(mContext,
									mEndCreditImage), mAdConfiguration
									.getVastAd().getEndCreditImageUrl());
				}

				if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd()
						.getLinkText())) {
					mLinkText
							.setText(mAdConfiguration.getVastAd().getLinkText());
				}

				// Polling starts before playback; the video only begins once onPrepared and a
				// viewable tick lead to onInView.
				videoLoop.start();
				// Without autoplay the large play button is shown so the user can start playback
				// through the replay path.
				if (!mAdManager.isAutoPlayEnabled()) {
					mCompletionReplayButton.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Any exception while reading the configuration or loading media is logged, clears
				// state through reset and is reported as an unspecified failure.
				failed(ErrorCode.UNSPECIFIED, e);
			}
		}
	}

	public void close() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		reset();
		// The view is detached from its parent before the listener is told, so the listener sees
		// the ad already removed.
		Views.removeFromParent(this);
		mAdManager.onClose();
	}

	public void reset() {
		Log.d(toString() + ": reset");
		// Stopping the loop first keeps later ticks from calling process() on a configuration that
		// is about to become null.
		videoLoop.stop();
		mVideoView.stopPlayback();
		mIsViewable = false;
		mAdConfiguration = null;
	}

	private void failed(ErrorCode error, Throwable e) {
		Log.e(error, e);
		reset();
		mAdManager.onFailedToPlayAd(error);
	}

	// endregion: Ad lifecycle. Start, Close, Reset, Failed

	// region: Videoview state updates

	private void process() {
		// Ticks before the listener is ready do nothing, including the viewability check.
		if (mAdManager.isReady() == false) {
			return;
		}

		boolean viewable = getViewability();
		if (viewable != mIsViewable) {
			if (viewable) {
				onInView();
			} else {
				onOutView();
			}
		}

		onTimeUpdate();
	}

	// plays media
	public void play() {
		// End credits are hidden even when playback is already running or the video view is
		// missing.
		hideEndCredits();

		if (mVideoView == null || mVideoView.isPlaying()) {
			return;
		}

		// A position above zero means the video has already been played, so the VAST ad gets a
		// resume event instead of none on the first start.
		if(mVideoView.getCurrentPosition() > 0) {
			mAdConfiguration.getVastAd().resume();
		}
		
		mVideoView.start();
		
		if(mAdManager != null) {
			mAdManager.onPlaying();
		}
	}

	// pause the video
	public void pause() {
		if (mVideoView == null || !mVideoView.isPlaying()) {
			return;
		}
		mVideoView.pause();
		// The VAST ad is told about the pause only when the video was really playing, so repeated
		// pauses record one event.
		mAdConfiguration.getVastAd().pause();
	}

	// unmutes the media
	public void unmute() {
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setVisibility(View.VISIBLE);

		// Full volume on both channels; mute sets both to zero.
		mVideoView.setVolume(1, 1);
		mAdConfiguration.getVastAd().unmute();

		mAdManager.onUnmute();
		mSoundEnabled = true;
	}

	// mutes the media
	public void mute() {
		mSoundOnButton.setVisibility(View.VISIBLE);
		mSoundOffButton.setVisibility(View.INVISIBLE);

		mVideoView.setVolume(0, 0);
		mAdConfiguration.getVastAd().mute();

		mAdManager.onMute();
		mSoundEnabled = false;
	}

	// replay progress to the start and play
	private void replay() {
		// Replay works only while the video is stopped, such as after completion or before the
		// first play.
		if (mVideoView == null || mVideoView.isPlaying()) {
			return;
		}

		mVideoView.pause();
		mVideoView.seekTo(0);
		mVideoView.start();
		mAdConfiguration.getVastAd().rewind();
		// Resetting the VAST event state lets onTimeUpdate fire start and quartile events again on
		// the replay.
		mAdConfiguration.getVastAd().setVastEventState(
				VastEventState.IMPRESSION);

		mAdManager.onReplay();
		hideEndCredits();
	}

	// endregion: Videoview state updates

	// region: CALLBACKS FROM MEDIA VIEW
	@Override
	public void onPrepared() {
		Log.d(toString() + ": onPreapared");

		if (mAdManager.isReady()) {
			// Sound follows the placement setting at preparation time, which also makes the
			// matching sound button visible.
			if(mAdConfiguration.getPlacementInfo().isSoundEnabled()) {
				unmute();
			} else {
				mute();
			}

			// resume from the last recorded position
			mVideoView.seekTo((int) mAdConfiguration.getVastAd().getCurrentTime());

			// Forcing the stored viewability to false makes the next process() call treat a
			// visible view as newly in view and start playback.
			mIsViewable = false;
			process();
		}
	}

	@Override
	public void onCompletion() {
		Log.d(toString() + ": onCompletion");

		// The complete event is sent only if it is the next expected VAST state, so a second
		// completion after a replay does not send it again.
		if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
			mAdConfiguration.getVastAd().complete();
		}

		mAdManager.onCompletion();
		showEndCredits();
		// A video shorter than its skip offset ends before onTimeUpdate passes that offset, so the
		// close button is offered here instead.
		if (!mAdConfiguration.getVastAd().wasThroughSkipOffset()) {
			onThroughSkipOffset();
		}
	}

	@Override
	public void onError() {
		Log.d(toString() + ": onError");
		// A playback error clears state through reset and reaches the listener as an unspecified
		// failure without a throwable.
		failed(ErrorCode.UNSPECIFIED, null);
	}

	// endregion: CALLBACKS FROM MEDIA VIEW

	// region: Event callbacks

	private void onTimeUpdate() {
		if (mVideoView == null || !mVideoView.isPlaying()) {
			return;
		}

		float duration = mVideoView.getDuration();
		float currentPosition = mVideoView.getCurrentPosition();

		// Float division never throws, so a zero duration yields NaN or Infinity instead of an
		// exception; for example 6000 of 20000 gives 0.3, past the first quartile.
		float percentile = currentPosition / duration;

		// Storing the position lets onPrepared seek back to it if the video is prepared again.
		mAdConfiguration.getVastAd().setCurrentTime(currentPosition);

		if (!mAdConfiguration.getVastAd().wasThroughSkipOffset()
				&& currentPosition > mAdConfiguration.getVastAd()
						.getSkipOffset()) {
			onThroughSkipOffset();
		}

		// play = start
		if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.START)
				&& currentPosition > 1000) {
			mAdConfiguration.getVastAd().impressions();
			mAdConfiguration.getVastAd().start();
			mAdManager.onStart();
		} else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.FIRST_QUARTILE)
				&& percentile > 0.25) {
			mAdConfiguration.getVastAd().firstQuartile();
			mAdManager.onFirstQuartile();
		} else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.MIDPOINT)
				&& percentile > 0.5) {
			mAdConfiguration.getVastAd().midpoint();
			mAdManager.onMidpoint();
		} else if (mAdConfiguration.getVastAd().compareStateNext(VastEventState.THIRD_QUARTILE)
				&& percentile > 0.75) {
			mAdConfiguration.getVastAd().thirdQuartile();
			mAdManager.onThirdQuartile();
		}
	}

	private void onThroughSkipOffset() {
		// A placement skip offset of -1 or lower means no close button and no skip callback; the
		// offset is still marked as passed so this runs only once.
		if (mAdConfiguration.getPlacementInfo().getSkipOffset() > -1) {
			showCloseButton();
			mAdManager.onThroughSkipOffset();
		}

		mAdConfiguration.getVastAd().setWasThroughSkipOffset(true);
	}

	private void onInView() {
		mIsViewable = true;
		if (mAdConfiguration != null && mAdConfiguration.getVastAd() != null) {
			// While completion is still the next expected state the ad has not finished, so it is
			// played with autoplay, or started and immediately paused without it; a finished ad
			// stays on its end credits.
			if(mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
				if(mAdManager.isAutoPlayEnabled()) {
					play();
				} else {
					mVideoView.start();
					mVideoView.pause();
				}
			}
			mAdConfiguration.getVastAd().inView();
		}
	}

	private void onOutView() {
		mIsViewable = false;
		if (mAdConfiguration != null && mAdConfiguration.getVastAd() != null) {
			// The video pauses whenever the view leaves the screen; onInView restarts it on return
			// only while autoplay is enabled.
			pause();
			mAdConfiguration.getVastAd().outView();
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		Log.d(toString() + ": onWindowVisibilityChanged:" + visibility);
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			mAdManager.onAdViewVisible();
		} else {
			// A hidden window drops the configuration and stops the loop, so showing the ad again
			// requires another startAd.
			reset();
			mAdManager.onAdViewInvisible();
		}
	}

	// endregion: Event callbacks
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching does the same cleanup as a hidden window and also reports the view as
		// invisible to the listener.
		reset();
		mAdManager.onAdViewInvisible();
	}

	// region: UI/UX

	private void showEndCredits() {
		mReplayButton.setVisibility(View.VISIBLE);
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setVisibility(View.INVISIBLE);
		mCompletionReplayButton.setVisibility(View.VISIBLE);
		if (imgEqualizer != null) imgEqualizer.hide();
		// The end-credit image and link label appear only if the ad supplied a URL or text for
		// them.
		if (mAdConfiguration.getVastAd() != null) {
			if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd()
					.getEndCreditImageUrl())) {
				mEndCreditImage.setVisibility(View.VISIBLE);
			}
			if (!Strings.isNullOrEmpty(mAdConfiguration.getVastAd()
					.getLinkText())) {
				showLinkText();
			}
		}
	}

	private void hideEndCredits() {
		mReplayButton.setVisibility(View.INVISIBLE);
		mCompletionReplayButton.setVisibility(View.INVISIBLE);
		if (imgEqualizer != null) imgEqualizer.show();
		if (mEndCreditImage != null) {
			mEndCreditImage.setVisibility(View.INVISIBLE);
		}
		if (mLinkText != null) {
			hideLinkText();
		}
		// Restores only the button for the current sound state; the other one is left as it was.
		if (mSoundEnabled) {
			mSoundOffButton.setVisibility(View.VISIBLE);
		} else {
			mSoundOnButton.setVisibility(View.VISIBLE);
		}
	}

	public void showLinkText() {
		if (mLinkText != null) {
			mLinkText.setVisibility(View.VISIBLE);
		}
	}

	public void hideLinkText() {
		// The label stays visible when hiding is turned off with setLinkTextHidden(false).
		if (mLinkTextHidden && mLinkText != null) {
			mLinkText.setVisibility(View.INVISIBLE);
		}
	}

	public void showCloseButton() {
		mCloseButton.setVisibility(View.VISIBLE);
	}

	public void hideCloseButton() {
		// The close button stays visible once shown if hiding is turned off with
		// setCloseButtonHidden(false).
		if (mCloseButtonHidden) {
			mCloseButton.setVisibility(View.INVISIBLE);
		}
	}

	// endregion: UI/UX

	// region: helpers
	private boolean getViewability() {
		boolean isViewable = false;
		if (getWindowVisibility() == View.VISIBLE
				&& getVisibility() == View.VISIBLE && isShown()) {
			int parentTop = 0;
			int parentLeft = 0;
			// The context is cast to Activity to find the content area.
			ViewGroup parent = ((Activity) getContext()).getWindow()
					.getDecorView().findViewById(android.R.id.content);
			if (parent != null) {
				int[] loc = new int[2];
				parent.getLocationInWindow(loc);
				parentTop = loc[1];
				parentLeft = loc[0];
			}
			int[] loc = new int[2];
			getLocationInWindow(loc);
			int viewTop = loc[1];
			int viewLeft = loc[0];
			Point dimensions = DeviceUtils.getDeviceDimensions(mContext);
			int deviceWidth = dimensions.x;
			int deviceHeight = dimensions.y;
			int viewHeight = getHeight();
			int viewWidth = getWidth();
			// The view counts as viewable when its centre lies below and right of the content
			// area's origin and inside the device dimensions; for example height 200, top 50 and
			// content top 75 give 100 + 50 - 75 = 75 > 0.
			isViewable = viewHeight / 2 + viewTop - parentTop > 0
					&& viewWidth / 2 + viewLeft - parentLeft > 0
					&& viewHeight / 2 + viewTop < deviceHeight
					&& viewWidth / 2 + viewLeft < deviceWidth;
		}
		return isViewable;
	}

	private ImageView createImageButton(final int width, final int height,
			final int gravity, final String src) {
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		final float scale = displayMetrics.density;

		// Five units are added to each side before scaling by density; for example a size of 30 at
		// density 2 gives 70 px.
		int dpWidth = (int) ((width + 5) * scale);
		int dpHeight = (int) ((height + 5) * scale);

		int buttonMargin = (int) Math.floor(Const.BASE_MARGIN_PIX * scale);
		ImageView imgButton = new ImageView(mContext);
		imgButton.setAlpha(Const.CONTROL_UI_OPACITY);
		imgButton
				.setBackgroundColor(Color.TRANSPARENT);
		imgButton.setPadding(buttonMargin, buttonMargin, buttonMargin,
				buttonMargin);

		LayoutParams lp = new LayoutParams(dpWidth, dpHeight);
		lp.gravity = gravity;
		imgButton.setLayoutParams(lp);
		
		// The button image arrives asynchronously, so the returned view is blank until the
		// download finishes.
		AsyncTasks.safeExecuteOnExecutor(
				new HttpGetImageViewBitmapTask(mContext, imgButton),
				src);

		return imgButton;
	}

	// endregion: helpers

	// region: Runner

	// polls viewability and playback progress on the UI thread every 100 ms
	private static class Runner implements Runnable {

		/**
		 * Set to null by stop; run compares it with the current thread so only the latest loop
		 * thread keeps posting.
		 */
		private volatile Thread thread = null;
		private Handler handler = null;
		volatile boolean running = false;
		private WeakReference<AdView> self;

		public Runner(AdView adView) {
			this.self = new WeakReference<AdView>(adView);
		}

		/**
		 * Must run on a thread with a Looper, normally the UI thread, because the Handler created
		 * here posts process() back to that thread.
		 */
		public void start() {
			if (thread == null) {
				thread = new Thread(this);
			}

			if (handler == null) {
				handler = new Handler();
			}

			try {
				running = true;
				// A second start on an already started thread throws IllegalThreadStateException,
				// which is ignored, so repeated starts leave one loop running.
				thread.start();
			} catch (IllegalThreadStateException e) {
			}
		}

		public void stop() {
			running = false;
			thread = null;
		}

		@Override
		public void run() {
			// A stopped loop's thread ends even when start() runs again before it wakes.
			while (running && thread == Thread.currentThread()) {
				// When the view has been collected, the loop stops itself instead of posting work
				// that would find nothing.
				if (self.get() == null) {
					stop();
					break;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						final AdView adView = self.get();
						if (adView != null) {
							adView.process();
						}
					}
				});

				try {
					// A 100 ms sleep sets the polling rate; an interrupt only shortens one wait,
					// since the loop checks running again.
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	// endregion: Runner

}
