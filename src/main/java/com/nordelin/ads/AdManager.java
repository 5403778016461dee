/*
 * AdManager loads one VAST video ad, picks the media file that best fits the screen, optionally
 * caches it on disk, and shows it in an AdView or a FullscreenActivity. load() first fetches
 * advertising id info if the config lacks it, then issues a VastRequest whose result arrives in
 * vastAdDidLoaded or failedToLoadVastAd. The preload type decides whether ready() runs at once or
 * after the video is in the disk cache. ready() either starts an attached AdView or tells the
 * listener. Most listener callbacks are posted to a Handler, and reset() clears the per-ad state
 * whenever the view hides, the screen turns off, the ad closes or a new ad arrives.
 */
package com.nordelin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.ViewGroup;

import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.ads.vast.VastRequest;
import com.nordelin.ads.vast.VastVideoDownloadTask;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Views;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The manager is the listener for its own AdView, VastRequest and screen-state receiver, so all
 * playback, load and screen events land in this one object and share its fields.
 */
public class AdManager implements AdViewListener, VastRequest.VastRequestListener,
        ScreenStateBroadcastReceiver.ScreenStateBroadcastReceiverListener {
    /**
     * Weight of the area term in calculateFitness; a lower fitness is a better fit.
     */
    private static final double AREA_WEIGHT = 70;
    /**
     * Weight of the aspect-ratio term in calculateFitness, against 70 for area.
     */
    private static final double ASPECT_RATIO_WEIGHT = 30;
    /**
     * Only media files with one of these two types are scored; any other type can be chosen only
     * through the first-entry fallback in selectBestMediaFile.
     */
    private static final List<String> VIDEO_MIME_TYPES = Arrays.asList(
            "video/mp4",
            "video/3gpp"
    );
    
    // intent extra key for the ad configuration
    public static final String AD_CONFIGURATION_KEY = "AD_CONFIGURATION";
    
    // fields
    private AdListener mAdListener;
    /**
     * When this and mAdListener are both set, readiness goes to this listener as a NativeAd
     * instead of to mAdListener; on its own it receives nothing.
     */
    private NativeAdListener mNativeAdListener;
    private AdPlayTimeListener mAdPlayTimeListener;
    /**
     * Set to METADATA in init; read when an ad arrives and again when a download finishes.
     */
    private PreloadType mPreloadType;
    /**
     * Set to true only by ready() and set to false by reset(); load, showAd, onClick,
     * onClickThrough and onAdViewVisible branch on it.
     */
    private boolean mIsReady;
    /**
     * Set to true by enterFullscreen after the activity is started, and cleared by reset.
     */
    private boolean mIsFullScreen = false;
    private boolean mReplayButtonEnabled = true;
    private boolean mSoundButtonEnabled = true;
    private boolean mCompletionReplayButtonEnabled = false;
    private boolean mEqualizerHidden = true;
    private boolean mClickActionDisabled = false;
    private boolean mPlaybackFromBeginningOnFullscreen = false;
    private boolean mAutoPlayEnabled = true;
    private AdClickThroughListener mAdClickThroughListener;
    private ViewGroup mContentView;
    /**
     * Kept so the advertising-id callback and onAdViewVisible can reload with the same identifier
     * that the caller last passed.
     */
    private String mExId;
    
    // components
    private Handler mHandler;
    /**
     * load() casts this to Activity, so a context of any other kind fails there with a
     * ClassCastException.
     */
    private Context mContext;
    private Config mConfig;
    private int mBackgroundColor;
    /**
     * Long side over short side of the screen in dp, computed once in init; the ratio is therefore
     * always at least 1.
     */
    private double mScreenAspectRatio;
    /**
     * Screen area in dp squared; calculateFitness divides by it, so it must be non-zero.
     */
    private int mScreenArea;
    private AdView mAdView;
    private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;
    
    // AdManagerBroadcastReceiver 
    private Long mAdManagerBroadcastIdentifier;
    /**
     * Created in registerAdManagerBroadcastReceiver; unregister does not null it, so the object
     * stays until it is replaced.
     */
    private AdManagerBroadcastReceiver mAdManagerBroadcastReceiver;

    // vast request
    private VastRequest mRequesting;
    /**
     * Null until vastAdDidLoaded builds it and null again after any reset; the click, fullscreen
     * and ready-notification paths dereference it without checking.
     */
    private AdConfiguration mAdConfiguration;

    // advertising id info
    private AdvertisingIdInfo mRequestingAdvertisingIdInfo;
    
    /**
     * Both constructors end here. mContext must be assigned before initializeScreenDimensions,
     * which reads the display metrics through it.
     */
    private void init (Context context, String pubId, Env env) {
        mContext = context;
        mConfig = Config.createInstance(context, env);
        mConfig.setPubId(pubId);
        mIsReady = false;
        mPreloadType = PreloadType.METADATA;
        // A no-argument Handler binds to the Looper of the constructing thread, so posted listener
        // calls run on that thread, and building the manager on a thread without a Looper throws.
        mHandler = new Handler();
        // Default backdrop is black at alpha 75 of 255, which is translucent, until
        // setBackgroundColor replaces it.
        mBackgroundColor = Color.argb(75, 0x00, 0x00, 0x00);
        initializeScreenDimensions();
        CacheService.initialize(mContext);
    }
    
    /**
     * Constructor for a AdManager.
     * @param context Context of the activity.
     * @param pubId Publisher id
     */
    public AdManager (Context context, String pubId) { 
        // PRODUCTION leaves the log level as it is.
        init(context, pubId, Env.PRODUCTION);
    }
    
    /**
     * Constructor for a AdManager.
     * @param context Context of the activity.
     * @param pubId Publisher id
     * @param env Environment (DEVELOPMENT, TEST or PRODUCTION). DEVELOPMENT sets the log level to DEBUG, TEST sets it to WARNING.
     */
    public AdManager (Context context, String pubId, Env env) {
        // A null env throws a NullPointerException here; PRODUCTION matches neither branch and
        // keeps the current log level.
        if (env.equals(Env.DEVELOPMENT)) {
            Log.setLevel(Log.Level.DEBUG);
        } else if (env.equals(Env.TEST)) {
            Log.setLevel(Log.Level.WARNING);
        } 
        init(context, pubId, env);
    }
    
    /**
     * A callback for ad loading and playing events. 
     * @param adListener
     */
    public void setAdListener(AdListener adListener) {
        this.mAdListener = adListener;
    }
    
    /**
     * A callback for native ad events.
     * @param nativeAdListener
     */
    public void setNativeAdListener(NativeAdListener nativeAdListener) {
        this.mNativeAdListener = nativeAdListener;
    }
    
    /**
     * A callback for ad play time events. 
     * @param adPlayTimeListener
     */
    public void setAdPlayTimeListener(AdPlayTimeListener adPlayTimeListener) {
        this.mAdPlayTimeListener = adPlayTimeListener;
    }
    
    /**
     * A callback for ad click through events. 
     * @param adClickThroughListener
     */
    public void setAdClickThroughListener(AdClickThroughListener adClickThroughListener) {
        this.mAdClickThroughListener = adClickThroughListener;
    }
    
    /**
     * Package-private, so only classes in this package can reach the click-through listener.
     */
    AdClickThroughListener getAdClickThroughListener() {
        return mAdClickThroughListener;
    }

    /**
     * Sets ad preload type. 
     * @param preloadType
     */
    public void setPreloadType(PreloadType preloadType) {
        // Takes effect on the next vastAdDidLoaded; an ad that is already loaded is not preloaded
        // again.
        this.mPreloadType = preloadType;
    }
    
    /**
     * Sets ad background color. 
     * @param color
     */
    public void setBackgroundColor(int color) {
        this.mBackgroundColor = color;
    }
    
    /**
     * Returns whether replay button is enabled
     */
    @Override
    public boolean isReplayButtonEnabled() {
        return mReplayButtonEnabled;
    }

    /**
     * Sets whether replay button is enabled
     */
    public void setReplayButtonEnabled(boolean replayButtonEnabled) {
        this.mReplayButtonEnabled = replayButtonEnabled;
    }
    
    /**
     * Returns whether sound/mute button is enabled
     */
    @Override
    public boolean isSoundButtonEnabled() {
        return mSoundButtonEnabled;
    }

    /**
     * Sets whether sound/mute button is enabled
     */
    public void setSoundButtonEnabled(boolean soundButtonEnabled) {
        this.mSoundButtonEnabled = soundButtonEnabled;
    }
    
    /**
     * Returns whether completion replay button is enabled
     */
    @Override
    public boolean isCompletionReplayButtonEnabled() {
        return mCompletionReplayButtonEnabled;
    }
    
    /**
     * Sets whether click action is disabled
     */
    public void setClickActionDisabled(boolean clickActionDisabled) {
        this.mClickActionDisabled = clickActionDisabled;
    }
    
    /**
     * Returns whether click action is disabled
     */
    @Override
    public boolean isClickActionDisabled() {
        return mClickActionDisabled;
    }
    
    /**
     * Sets whether equalizer is hidden
     */
    public void setEqualizerHidden(boolean equalizerHidden) {
        this.mEqualizerHidden = equalizerHidden;
    }
        
    /**
     * Returns whether equalizer is hidden
     */
    @Override
    public boolean isEqualizerHidden() {
        return mEqualizerHidden;
    }
    
    /**
     * Sets whether playback starts from beginning when fullscreen button is clicked
     */
    public void setPlaybackFromBeginningOnFullscreen(boolean playbackFromBeginningOnFullscreen) {
        this.mPlaybackFromBeginningOnFullscreen = playbackFromBeginningOnFullscreen;
    }

    /**
     * Returns whether playback starts from beginning when fullscreen button is clicked
     */
    @Override
    public boolean isPlaybackFromBeginningOnFullscreen() {
        return mPlaybackFromBeginningOnFullscreen;
    }
    
    /**
     * Sets whether completion replay button is enabled
     */
    public void setCompletionReplayButtonEnabled(boolean completionReplayButtonEnabled) {
        this.mCompletionReplayButtonEnabled = completionReplayButtonEnabled;
    }
    
    /**
     * Returns whether autoplay is enabled
     */
    @Override
    public boolean isAutoPlayEnabled() {
        return mAutoPlayEnabled;
    }

    /**
     * Sets whether autoplay is enabled
     */
    public void setAutoPlayEnabled(boolean autoPlayEnabled) {
        this.mAutoPlayEnabled = autoPlayEnabled;
    }
    
    /**
     * Returns ad configuration
     * @return The current ad configuration, or null if no ad is loaded.
     */
    @Override
    public AdConfiguration getAdConfiguration() {
        return this.mAdConfiguration;
    }
    
    /**
     * Returns if its ready to show ad. 
     * @return Returns if its ready to show ad. 
     */
    @Override
    public boolean isReady () {
        return mIsReady;
    }

    /**
     * Returns if ad is in fullscreen mode 
     * @return Returns if ad is in fullscreen mode
     */
    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Public counterpart of the flag that enterFullscreen sets and reset clears.
     */
    public void setIsFullScreen(boolean isFullScreen) {
        this.mIsFullScreen = isFullScreen;
    }

    /**
     * Returns base control size 
     * @return Returns base control size
     */
    @Override
    public int getBaseControlSize() {
        return Const.BASE_CONTROL_SIZE;
    }
    
    /**
     * Returns ad background color 
     * @return Returns ad background color
     */
    @Override
    public int getBackgroundColor() {
        return this.mBackgroundColor;
    }
    
    /**
     * Builds VAST ad tag 
     * @return Returns VAST ad tag url
     */
    @Override
    public URL buildVastAdTagUrl(URL url) {
        // Returns null when the config throws MalformedURLException, so callers must handle a null
        // URL.
        URL vastAdTagUrl = null;
        try {
            vastAdTagUrl = mConfig.buildVastAdTagUrl(url);
        }
        catch (MalformedURLException ex) {
            Log.e(ErrorCode.UNSPECIFIED, ex);
        }
        return vastAdTagUrl;
    }

    /**
     * Each load discards any previous configuration and request first. Under METADATA the ad
     * becomes ready straight away if the chosen video is already in the disk cache. Under ALL,
     * readiness waits for the video to be on disk. Under NONE, the ad is ready at once and plays
     * from its network URL.
     */
    @Override
    public void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd) {
        Log.d(this.toString() + ": Ad request is running...");
        
        // reset() clears readiness, the fullscreen flag, the configuration and the content view,
        // and cancels mRequesting if it is still set, before the new ad is installed.
        reset();
        
        // Clearing the in-flight request lets a later load() start a new request instead of taking
        // the "already running" branch.
        mRequesting = null;
        
        // An ad without media files has nothing to play.
        if (vastAd.getMediaFiles().isEmpty()) {
            // The configuration stays null after reset, so the manager is left unready with no ad.
            onFailedToPlayAd(ErrorCode.NO_AD);
            return;
        }
        mAdConfiguration = new AdConfiguration(vastAd, placementInfo);
        
        // The network URL is chosen before the branch because both the download and the cache
        // lookup are keyed by it.
        updateBestMediaFileNetworkUrl(mAdConfiguration.getVastAd());
        if (mPreloadType.equals(PreloadType.ALL)) {
            // Under ALL, ready() is reached only from downloadMediaFile, after a cache hit or a
            // finished download.
            downloadMediaFile(mAdConfiguration.getVastAd());
        } else if (mPreloadType.equals(PreloadType.METADATA)) {
            // The return value is ignored: ready() runs whether or not the cache held the file,
            // and a hit only adds a disk URL to the ad.
            updateBestMediaFileDiskUrl(mAdConfiguration.getVastAd());
            ready();
        } else {
            ready();
        }
    }
    
    @Override
    public void failedToLoadVastAd(ErrorCode errorCode) {
    	// Only the request is cleared, so load() can try again; the previous configuration and
    	// readiness are left as they were.
    	mRequesting = null;
        onFailedToPlayAd(errorCode);
    }
    
    /**
     * Loads an ad. The ad should be loaded before showAd() is called.
     */
    @Override
    public void load () {
        // A null identifier is passed through to buildAdRequestURL.
        load(null); // no identifier
    }

    /**
     * Loads an ad. The ad should be loaded before showAd() is called.
     * @param exId Identifier passed to the ad request URL.
     */
    public void load (String exId) {
        // Stored before any check, so the deferred reload after the advertising-id fetch uses this
        // value.
        this.mExId = exId;
        Activity activity = (Activity) mContext;
        // The branches are checked in order and at most one acts: no hardware acceleration,
        // already ready, id fetch in flight, id missing, VAST request in flight, otherwise a new
        // request.
        if (!Views.hasHardwareAcceleration(activity)) {
            onFailedToPlayAd(ErrorCode.HARDWARE_ACCELERATION_DISABLED);
        } else if (isReady()) {
            Log.d("ad is already loaded");
        } else if (mRequestingAdvertisingIdInfo != null) {
            Log.d(this.toString() + ": AdvertisingIdInfo request is running...");
        } else if (mConfig.getAdvertisingIdInfo() == null) {
            // The id info is fetched once per config; the callback clears the pending field before
            // re-entering load, or the re-entry would stop at the "request is running" branch.
            mRequestingAdvertisingIdInfo = new AdvertisingIdInfo(mContext, new AdvertisingIdInfo.AdvertisingIdInfoListener() {
                    @Override
                    public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo) {
                        mRequestingAdvertisingIdInfo = null;
                        mConfig.setAdvertisingIdInfo(advertisingIdInfo);
                        // This re-entry now passes the id check and falls through to the VAST
                        // request branch.
                        load (mExId);
                    }
            });
            mRequestingAdvertisingIdInfo.request();
        } else if (mRequesting != null) {
            Log.d(this.toString() + ": Ad request is running...");
        } else {
        	try {
                // Built from the config, which by now holds the advertising id info.
                URL url = mConfig.buildAdRequestURL (mExId);
                // With this manager as listener, the outcome arrives in vastAdDidLoaded or
                // failedToLoadVastAd.
                mRequesting = new VastRequest(this);
                mRequesting.load (url);
                Log.d(this.toString() + ": start ad requesting: " + url.toString());
            } catch (MalformedURLException e) {
                Log.e(ErrorCode.UNSPECIFIED, e);
                onFailedToPlayAd (ErrorCode.UNSPECIFIED);
            }
        }
    }
    
    /**
     * Shows an ad on the place of caller view. If the ad is not loaded, ErrorCode.NO_AD is reported.
     * @param contentView The caller view which we want ad to be placed on.
     */
    
    public void showAd(final ViewGroup contentView) {
        // Readiness is checked when the runnable runs on the handler thread, not when showAd is
        // called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    // Any earlier AdView is detached first, so at most one AdView made by this
                    // manager is attached.
                    if (mAdView != null) {
                        Views.removeFromParent(mAdView);
                        mAdView = null;
                    }
                    mAdView = new AdView(AdManager.this, mContext);
                    mContentView = contentView;
                    // The AdView fills its parent; its visibility callbacks then drive playback
                    // through onAdViewVisible.
                    mContentView.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    onFailedToPlayAd (ErrorCode.NO_AD);
                }
            }
        });
    }

    /**
     * Dereferences views
     */
    public void destroy() {
        // Per-ad state is cleared and both receivers are unregistered before the view is detached;
        // the mAdView field keeps its reference.
        reset();
        unregisterScreenStateBroadcastReceiver();
        unregisterAdManagerBroadcastReceiver();
        
        if (mAdView != null) {
            Views.removeFromParent(mAdView);
        }
    }
    
    public void onReadyToPlayAd() {
        // Posted, so mAdConfiguration is read when the runnable runs; a reset in between would
        // leave it null on the native path.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is reported unless mAdListener is set, even when a native listener
                // exists.
                if (mAdListener != null) {
                    if (mNativeAdListener != null) {
                        NativeAd nativeAd = new NativeAd();
                        nativeAd.setAdTitle(mAdConfiguration.getVastAd().getAdTitle());
                        nativeAd.setAdDescription(mAdConfiguration.getVastAd().getDescription());
                        mNativeAdListener.onReadyToPlayAdForNativeAd(nativeAd);
                    } else {
                        mAdListener.onReadyToPlayAd();
                    }
                }
            }
        });
    }
    
    @Override
    public void onPlaying() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onPlayingAd();
                }
            }
        });
    }
    
    /**
     * Passing the skip offset reaches no listener here.
     */
    @Override
    public void onThroughSkipOffset() {
    }
    
    @Override
    public void onStart() {
        // The play-time callbacks in this method and the three below are each posted to the
        // handler thread and skipped when no play-time listener is set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdPlayTimeListener != null) {
                    mAdPlayTimeListener.onStart();
                }
            }
        });
    }
    
    @Override
    public void onFirstQuartile() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdPlayTimeListener != null) {
                    mAdPlayTimeListener.onFirstQuartile();
                }
            }
        });
    }
    
    @Override
    public void onMidpoint() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdPlayTimeListener != null) {
                    mAdPlayTimeListener.onMidpoint();
                }
            }
        });
    }
    
    @Override
    public void onThirdQuartile() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdPlayTimeListener != null) {
                    mAdPlayTimeListener.onThirdQuartile();
                }
            }
        });
    }
    
    /**
     * Unlike the play-time events, completion, mute, unmute, close, replay and click reach
     * mAdListener directly on the calling thread.
     */
    @Override
    public void onCompletion() {
        if (mAdListener != null) {
            mAdListener.onCompletionAd();
        }
    }
    
    @Override
    public void onClick() {
        // The click action runs only if clicks are enabled, an ad is ready and the ad has passed
        // its skip offset; the listener below is told in every case.
        if (!isClickActionDisabled()) {
            if (isReady() && mAdConfiguration.getVastAd().wasThroughSkipOffset()) {
                // Fullscreen is entered when the ad allows it and its compareStateNext check
                // against COMPLETE passes; otherwise the click opens the click-through.
                if (mAdConfiguration.getVastAd().isFullscreenEnabled() && mAdConfiguration.getVastAd().compareStateNext(VastEventState.COMPLETE)) {
                    enterFullscreen();
                } else {
                    onClickThrough();
                }
            }
        }
        
        if (mAdListener != null) {
            mAdListener.onClickAd();
        }
    }
    
    /**
     * mAdConfiguration must be non-null here, or the first line throws.
     */
    @Override
    public void onClickThrough() {
        if (mAdConfiguration.getVastAd().getClickThrough() != null) {
            // The listener is told before the redirect and even when the ad is not ready, in which
            // case no browser is opened.
            if (mAdClickThroughListener != null) {
                mAdClickThroughListener.onRedirectToBrowser();
            }
            if (isReady()) {
                mAdConfiguration.getVastAd().clickThrough(mContext);
            }
        }
    }
    
    /**
     * Needs a loaded configuration. The receiver is registered first because that sets
     * mAdManagerBroadcastIdentifier, which the intent then carries.
     */
    public void enterFullscreen() {
        mAdConfiguration.getVastAd().fullscreen();
        registerAdManagerBroadcastReceiver(mContext);
        // Rewinding the time and the event state makes the fullscreen activity play from the start
        // instead of resuming.
        if (mPlaybackFromBeginningOnFullscreen) {
            mAdConfiguration.getVastAd().setCurrentTime(0);
            mAdConfiguration.getVastAd().setVastEventState(VastEventState.NONE);
        }
        Intent intent = new Intent(mContext, FullscreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(AD_CONFIGURATION_KEY, mAdConfiguration);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);
        intent.putExtra("PLAY_MORE", true);
        // NO_USER_ACTION suppresses the user-leave hint in the launching activity, and NO_HISTORY
        // keeps the fullscreen activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        mContext.startActivity(intent);
        // Set only after startActivity returns without throwing.
        mIsFullScreen = true;
    }
    
    @Override
    public void onUnmute() {
        if (mAdListener != null) {
            mAdListener.onUnmuteAd();
        }
    }
    
    @Override
    public void onMute() {
        if (mAdListener != null) {
            mAdListener.onMuteAd();
        }
    }
    
    @Override
    public void onClose() {
        // The listener runs before reset, so it can still read getAdConfiguration during the
        // callback.
        if (mAdListener != null) {
            mAdListener.onCloseAd();
        }
        reset();
    }
    
    @Override
    public void onReplay() {
        if (mAdListener != null) {
            mAdListener.onReplayAd();
        }
    }

    @Override
    public void onFailedToPlayAd(final ErrorCode error) {
        // Logged at once on the calling thread; the listener call is posted to the handler thread.
        Log.e(error);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onFailedToPlayAd(error);
                }
            }
        });
    }
    
    @Override
    public void onAdViewVisible() {
        // Re-registering drops any earlier screen receiver first, so repeated visibility does not
        // stack receivers.
        registerScreenStateBroadcastReceiver();
        if (isReady()) {
            if (mAdView != null) {
                mAdView.startAd();
            }
        } else {
            // A hidden view or a screen-off resets readiness, so becoming visible again reloads
            // with the last identifier.
            load (mExId);
        }
    }
    
    @Override
    public void onAdViewInvisible() {
        // Clears the ad and stops screen events; the AdView itself stays attached.
        reset();
        unregisterScreenStateBroadcastReceiver();
    }

    @Override
    public void onScreenOn() {
        // Screen-on is treated like the view becoming visible: start when ready, otherwise reload.
        onAdViewVisible();
    }

    @Override
    public void onScreenOff() {
        // The screen receiver stays registered so onScreenOn can arrive and trigger a reload.
        reset();
        if (mAdView != null) {
            mAdView.reset();
        }
    }
    
    private void ready () {
        Log.d("Ad is ready.");
        mIsReady = true;
        // With a view already attached, as on a reload after visibility returns, playback starts
        // directly and the ready listener is not called.
        if (mAdView != null) {
            mAdView.startAd();
        } else {
            onReadyToPlayAd();
        }
    }
    
    /**
     * Only per-ad state is cleared; listeners, receivers, mAdView and mExId are kept.
     */
    private void reset () {
        mIsReady = false;
        mIsFullScreen = false;
        mAdConfiguration = null;
        mContentView = null;
        if (mRequesting != null) {
            mRequesting.cancel();
            mRequesting = null;
        }
    }
    
    /**
     * Returns the video file with a URL and positive size that has the lowest fitness. With none
     * found, it falls back to the configuration's first media file, which may be of any type.
     */
    private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
        double bestMediaFitness = Double.POSITIVE_INFINITY;
        MediaFile bestMediaFile = null;
        for (MediaFile m: mediaFiles) {
            String mediaType = m.getType();
            URL mediaUrl = m.getUrl();
            if (VIDEO_MIME_TYPES.contains(mediaType) && mediaUrl != null) {
                // find video media file with best fitness
                int mediaWidth = m.getWidth();
                int mediaHeight = m.getHeight();
                if (mediaWidth > 0 && mediaHeight > 0) {
                    double mediaFitness = calculateFitness(mediaWidth, mediaHeight);
                    // Strict less-than keeps the earlier file on a tie.
                    if (mediaFitness < bestMediaFitness) {
                        bestMediaFitness = mediaFitness;
                        bestMediaFile = m;
                    }
                }
            }
        }
        // vastAdDidLoaded rejects empty media lists first, so this fallback always finds an entry
        // when called from there.
        if (bestMediaFile == null && !mAdConfiguration.getVastAd().getMediaFiles().isEmpty()) {
            bestMediaFile = mAdConfiguration.getVastAd().getMediaFiles().get(0); // fall back to the first media file
        }
        return bestMediaFile;
    }
    
    /**
     * Zero for an exact match. For a 640x360 dp screen, a 640x360 file scores 0, a 320x180 file
     * scores 70 × 0.0625 × ln 4 ≈ 6.1, and a 1280x720 file scores 70 × 16 × ln 4 ≈ 1553, so the
     * squared area ratio penalises larger files far more than smaller ones.
     */
    private double calculateFitness(int width, int height) {
        double mediaAspectRatio = (double) width / (double) height;
        int mediaArea = width * height;
        // The log of the ratio treats 2x wider and 2x narrower alike; for example ratios 2 and 0.5
        // both give 30 × ln 2 ≈ 20.8.
        double aspectRatioRatio = mediaAspectRatio / mScreenAspectRatio;
        double areaRatio = (double) mediaArea / (double) mScreenArea;
        return ASPECT_RATIO_WEIGHT * Math.abs(Math.log(aspectRatioRatio)) + AREA_WEIGHT * Math.pow(areaRatio, 2) * Math.abs(Math.log(areaRatio));
    }
    
    /**
     * Called only under ALL. The preload type is re-read on completion, so if it changed while
     * downloading, no ready() follows.
     */
    private void downloadMediaFile(final VastAd vastAd) {
        if (!CacheService.initializeDiskCache(mContext)) {
            onFailedToPlayAd(ErrorCode.CACHE_SERVICE_ERROR);
        } else {
            // A cached file skips the download and makes the ad ready at once.
            if (updateBestMediaFileDiskUrl(vastAd)) {
                if (mPreloadType == PreloadType.ALL) {
                    ready();
                }
            } else {
                VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                    @Override
                    public void onComplete(boolean success) {
                        Log.d("Finished download: " + vastAd.getBestMediaFileNetworkUrl() + " sucess = " + success);
                        // Success needs both the task result and the file now being found in the
                        // cache, so a download that left nothing in the cache counts as a failure.
                        if (success && updateBestMediaFileDiskUrl(vastAd)) {
                            if (mPreloadType == PreloadType.ALL) {
                                ready();
                            }
                        } else {
                            onFailedToPlayAd(ErrorCode.CACHE_SERVICE_ERROR);
                        }
                    }
                });
                try {
                    Log.d("Start download: " + vastAd.getBestMediaFileNetworkUrl());
                    // The network URL is passed as the task argument; an exception while
                    // submitting the task is reported as UNSPECIFIED.
                    AsyncTasks.safeExecuteOnExecutor(vastVideoDownloadTask, vastAd.getBestMediaFileNetworkUrl());
                } catch(Exception e) {
                    Log.e(ErrorCode.UNSPECIFIED, e);
                    onFailedToPlayAd(ErrorCode.UNSPECIFIED);
                }
            }
        }
    }
    
    /**
     * Returns true and sets the disk path only when the disk cache holds the network URL; on a
     * miss the ad's disk URL is left untouched.
     */
    private boolean updateBestMediaFileDiskUrl(VastAd vastAd) {
        String networkMediaFileUrl = vastAd.getBestMediaFileNetworkUrl();
        boolean success = false;
        if (CacheService.containsKeyDiskCache(networkMediaFileUrl)) {
            String filePathDiskCache = CacheService.getFilePathDiskCache(networkMediaFileUrl);
            vastAd.setBestMediaFileDiskUrl(filePathDiskCache);
            success = true;
        }
        return success;
    }
    
    /**
     * Depends on selectBestMediaFile returning a file whose URL is non-null.
     */
    private void updateBestMediaFileNetworkUrl(VastAd vastAd) {
        MediaFile bestMediaFile = selectBestMediaFile(vastAd.getMediaFiles());
        vastAd.setBestMediaFileNetworkUrl(bestMediaFile.getUrl().toString());
    }
    
    /**
     * The screen is measured as landscape in dp. For 1080x1920 px at density 3, the long side is
     * 640 dp and the short side is 360 dp, so the aspect ratio is about 1.778 and the area is
     * 230400.
     */
    private void initializeScreenDimensions() {
        Point screenDimensions = DeviceUtils.getDeviceDimensions(mContext);
        int x = screenDimensions.x;
        int y = screenDimensions.y;
        
        int screenX = Math.max(x, y);
        int screenY = Math.min(x, y);
        
        float density = mContext.getResources().getDisplayMetrics().density;
        // ceil rounds fractional dp up, so 1001 px at density 2 becomes 501 dp.
        int dpX = (int) Math.ceil(screenX / density);
        int dpY = (int) Math.ceil(screenY / density);
        
        mScreenAspectRatio = (double) dpX / (double) dpY;
        mScreenArea = dpX * dpY; // in density pixels (dp)
    }
    
    /**
     * The first call per key creates a positive random long and stores it in shared preferences;
     * later calls, including from other instances, return the stored value.
     */
    private Long generateIdentifier(String identifierKey) {
        
        //retrieve the stored identifier from SharedPreferences
        SharedPreferences pref = mContext.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // -1 is the sentinel for "not stored yet", so a stored identifier must never equal it.
        Long broadcastId = pref.getLong(identifierKey, -1);
        
        if (broadcastId == -1) {
            // no identifier stored yet: generate one
            Random rand = new Random();
            // The loop also rejects zero, so every stored identifier is at least 1.
            do {
                broadcastId = rand.nextLong();
            } while (broadcastId <= 0);//avoiding negative values is very important, because -1 is used as missing broadcastId value 
            
            //store the identifier in SharedPreferences so it is reused later
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastId);
            // apply() writes in the background; the value is returned at once regardless.
            editor.apply();
        }
        return broadcastId;
    }
    
    /* receiving ScreenStateBroadcast */
    
    private void registerScreenStateBroadcastReceiver() {
        // Unregistering first keeps one live receiver; unregister leaves the field set, and it is
        // replaced on the next line.
        unregisterScreenStateBroadcastReceiver();
        mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
        mScreenStateBroadcastReceiver.register(mContext);
    }
    
    private void unregisterScreenStateBroadcastReceiver() {
        if (mScreenStateBroadcastReceiver != null) {
            mScreenStateBroadcastReceiver.unregister();
        }
    }
    
    /* interstitial (via FullscreenActivity) */

    public void showInterstitial (Activity activity) {
        // No readiness check is made: the intent carries whatever configuration is current, which
        // is null before a load or after a reset.
        registerAdManagerBroadcastReceiver(activity);
        Intent intent = new Intent(activity, FullscreenActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(AD_CONFIGURATION_KEY, mAdConfiguration);
        intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }
    
    public void finishInterstitial() {
        // Acts only after a receiver has been registered; the target identifier comes from shared
        // preferences under the activity key and is created there if missing.
        if (mAdManagerBroadcastIdentifier != null) {
            FullscreenActivityBroadcastReceiver.broadcastAction(mContext, generateIdentifier(Const.ADACTIVITY_BROADCAST_IDENTIFIER_KEY), FullscreenActivityBroadcastReceiver.ACTION_FINISH);
        }
    }
    
    /* receiving AdManagerBroadcast */
    
    private void registerAdManagerBroadcastReceiver(Context context) {
        // The identifier comes from shared preferences, so it is the same on each call and across
        // instances.
        unregisterAdManagerBroadcastReceiver();
        mAdManagerBroadcastIdentifier = generateIdentifier(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY);
        mAdManagerBroadcastReceiver = new AdManagerBroadcastReceiver(this, mAdManagerBroadcastIdentifier);
        mAdManagerBroadcastReceiver.register(context);
    }
    
    private void unregisterAdManagerBroadcastReceiver() {
        if (mAdManagerBroadcastReceiver != null) {
            mAdManagerBroadcastReceiver.unregister();
        }
    }
    
    /**
     * Chooses how much vastAdDidLoaded prepares before ready() runs.
     */
    public enum PreloadType {
        /**
         * No disk-cache lookup or download; the ad is ready as soon as the VAST response is
         * parsed.
         */
        NONE,
        METADATA, // default: ad metadata only, no video download
        ALL // ad metadata and video download
    }
}
