package com.nordelin.ads.tiny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.view.ViewGroup;

import com.nordelin.ads.AdvertisingIdInfo;
import com.nordelin.ads.Config;
import com.nordelin.ads.Const;
import com.nordelin.ads.Env;
import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.ScreenStateBroadcastReceiver;
import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastAd;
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
 * Holds at most one loaded configuration and one in-flight request, and pairs the inline ad view
 * with a fullscreen activity through a local broadcast identifier.
 */
public class TinyAdManager implements VastRequest.VastRequestListener, ScreenStateBroadcastReceiver.ScreenStateBroadcastReceiverListener {

    public final static String AD_CONFIGURATION_KEY = "AD_MANAGER_CONFIGURATION";

    private static final List<String> VIDEO_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");
    /**
     * Area dominates the fitness score at 70 against 30 for aspect ratio; lower scores are better.
     */
    private static final double AREA_WEIGHT = 70.0;
    private static final double ASPECT_RATIO_WEIGHT = 30.0;

    private Context mContext;
    private Config mConfig;
    private String mVastString;
    private VastRequest mRequesting;
    private AdvertisingIdInfo mRequestingAdvertisingIdInfo;
    private TinyAdView mAdView;
    private ViewGroup mContentView;
    private Handler mHandler;

    private TinyAdManagerBroadcastReceiver mAdManagerBroadcastReceiver;
    /**
     * Persisted in shared preferences, so the same positive value is reused across instances and
     * launches.
     */
    private Long mAdManagerBroadcastIdentifier;

    // Configuration for AdView
    private TinyAdConfiguration mAdConfiguration;

    // Configuration for Full Screen
    private TinyAdConfiguration mFullscreenAdConfiguration;

    private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;

    private double mScreenAspectRatio;
    private int mScreenArea;

    /**
     * You should call {@link #setTinyAdListener(TinyAdListener)}
     * to register your listener to listen when ad is ready or errors occur
     */
    private TinyAdListener mTinyAdListener;

    /**
     * Instantiates a new AdManager instance
     *
     * @param context
     * @param pubId
     */
    public TinyAdManager(Context context, String pubId) {
        init(context, pubId, Env.PRODUCTION);
    }

    /**
     * Instantiates a new AdManager instance
     *
     * @param context
     * @param pubId
     * @param env
     */
    public TinyAdManager(Context context, String pubId, Env env) {
        if (env.equals(Env.DEVELOPMENT)) {
            Log.setLevel(Log.Level.DEBUG);
        } else if (env.equals(Env.TEST)) {
            Log.setLevel(Log.Level.WARNING);
        }
        init(context, pubId, env);
    }

    /**
     * Register to listen to the events interested
     *
     * @param adListener
     */
    public void setTinyAdListener(TinyAdListener adListener) {
        mTinyAdListener = adListener;
    }

    /**
     * When it returns true, the ad is ready to be shown and can generate
     * full screen activity when it is clocked
     *
     * @return true, if the ad is ready to be shown and can generate
     * full screen activity when it is clocked
     *
     */
    public boolean isReady() {
        // Only a loaded configuration counts; a pending request or advertising id lookup still
        // reports false.
        return mAdConfiguration != null;
    }

    /**
     * Returns an AdManagerConfiguration that can be used to inject an TinyAdView
     * which can be shown before or during full screen.
     */
    protected TinyAdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    /**
     * Build a ad tag url
     */
    @Override
    public URL buildVastAdTagUrl(URL baseVastTagUrl) {
        URL vastAdTagUrl = null;
        try {
            vastAdTagUrl = mConfig.buildVastAdTagUrl(baseVastTagUrl);
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }

        return vastAdTagUrl;
    }

    /**
     * When the Vast Ad is loaded, update media file disk/network urls
     */
    @Override
    public void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd) {
        Log.d(toString() + ": Ad request is running...");
        // Clearing first drops any stale fullscreen configuration and cancels a request before the
        // new ad is stored.
        reset();
        mRequesting = null;
        // An ad without media files has nothing to play.
        if (vastAd.getMediaFiles().isEmpty()) {
            onFailedToPlayAd(ErrorCode.NO_AD);
            return;
        }
        mAdConfiguration = new TinyAdConfiguration(vastAd, placementInfo);
        // The network url must be chosen before the disk lookup, which keys the cache by that url.
        updateBestMediaFileNetworkUrl(mAdConfiguration.getVastAd());
        updateBestMediaFileDiskUrl(mAdConfiguration.getVastAd());

        ready();
    }

    /**
     * Handle the load error
     */
    @Override
    public void failedToLoadVastAd(ErrorCode error) {
        mRequesting = null;
        onFailedToPlayAd(error);
    }

    public void load() {
        // Reloads the last VAST string, as onAdViewVisible does, so load(String) must have been
        // called before.
        load(mVastString);
    }

    public void load(String vastString) {
        mVastString = vastString;

        // hardware acceleration is needed
        Activity activity = (Activity) mContext;
        if (!Views.hasHardwareAcceleration(activity)) {
            onFailedToPlayAd(ErrorCode.HARDWARE_ACCELERATION_DISABLED);
            return;
        }

        // configuration is loaded
        if (isReady()) {
            Log.d("ad is already loaded");
            return;
        } else if (mRequestingAdvertisingIdInfo != null) {
            Log.d(toString() + ": AdvertisingIdInfo request is running...");
            return;
        } else if (mConfig.getAdvertisingIdInfo() == null) {
            // request advertisingIdInfo
            mRequestingAdvertisingIdInfo = new AdvertisingIdInfo(mContext, new AdvertisingIdInfo.AdvertisingIdInfoListener() {
                @Override
                public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo) {
                    mRequestingAdvertisingIdInfo = null;
                    mConfig.setAdvertisingIdInfo(advertisingIdInfo);
                    TinyAdManager.this.load(mVastString);
                }
            });
            mRequestingAdvertisingIdInfo.request();
            return;
        } else if (mRequesting != null) {
            Log.d(toString() + ": Ad request is running...");
            return;
        }

        // start request
        try {
            mRequesting = new VastRequest(this);
            // Anything starting with "http" is fetched as a tag url; everything else is parsed as
            // inline VAST XML.
            if (mVastString.startsWith("http")) {
                mRequesting.load(new URL(mVastString));
            } else {
                mRequesting.loadXML(mVastString);
            }
            Log.d(toString() + ": start ad requesting: " + vastString);
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            onFailedToPlayAd(ErrorCode.UNSPECIFIED);
        }
    }

    /**
     * Show the ad.
     *
     */
    public void showAd(final ViewGroup contentView) {
        // Posted so view changes run on the handler's thread, which is the thread that built the
        // manager.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    // Only one ad view is kept; a previous one is detached before the replacement
                    // is added.
                    if (mAdView != null) {
                        Views.removeFromParent(mAdView);
                        mAdView = null;
                    }
                    mAdView = new TinyAdView(mContext, TinyAdManager.this);
                    mContentView = contentView;
                    mContentView.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    registerScreenStateBroadcastReceiver();
                } else {
                    onFailedToPlayAd(ErrorCode.NO_AD);
                }
            }
        });
    }

	/**
	 * Destroy the manager
	 * 
	 */
	public void destroy() {
		// Clears the loaded ad and cancels any request before the receivers go away, so no late
		// callback restarts playback.
		reset();

        unregisterScreenStateBroadcastReceiver();
        unregisterAdManagerBroadcastReceiver();

        if (mAdView != null) {
            Views.removeFromParent(mAdView);
        }
	}

    /**
     * Called when the ad is ready to be play
     *
     */
    public void onReadyToPlayAd() {
        if (mTinyAdListener != null) {
            mTinyAdListener.onReadyToPlayAd();
        }
    }

    /**
     * tap on ad view, jumps to full screen
     */
    protected void onClick() {
        if (isReady()) {
            enterFullscreen();
        }
    }

    protected void onClickThrough() {
        if (isReady()) {
            mAdConfiguration.getVastAd().clickThrough(mContext);
        }
    }

    /**
     * do on enter fullscreen, register for AdManagerBroadcastReceiver, start fullscreen activity
     */
    protected void enterFullscreen() {
        if (isReady()) {
            mAdConfiguration.getVastAd().fullscreen();
            Log.d("enter fullscreen. current time = " + mAdConfiguration.getVastAd().getCurrentTime());

            // register for the ad manager receiver
            registerAdManagerBroadcastReceiver(mContext);

            Intent intent = new Intent(mContext, TinyFullscreenActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // The configuration is serialized here, so the activity works on its own copy and
            // hands it back on close.
            intent.putExtra(AD_CONFIGURATION_KEY, mAdConfiguration);
            intent.putExtra(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY, mAdManagerBroadcastIdentifier);

            // Ensure the activity is not cached in the back stack so upon finish of fullscreen activity,
            // it will be closed
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            mContext.startActivity(intent);
        }
    }

    /**
     * do on exit fullscreen, recover to the previous AdView, put current fullscreen configuration as
     * temporary, and unregister for AdManagerBroadcastReceiver
     * @param adConfiguration
     */
    protected void onExitFullscreen(TinyAdConfiguration adConfiguration) {
        Log.d("on exit fullscreen: " + adConfiguration);
        // Kept aside until the inline view is visible again, when it replaces the current
        // configuration.
        mFullscreenAdConfiguration = adConfiguration;

        // unregister for ad manager receiver
        unregisterAdManagerBroadcastReceiver();
    }

    /**
     * Called when an ad fails to load
     *
     * @param error
     */
    public void onFailedToPlayAd(final ErrorCode error) {
        // Logged at once but delivered later through the handler, so listeners never run inside
        // load or a callback.
        Log.e(error);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTinyAdListener != null) {
                    mTinyAdListener.onFailedToPlayAd(error);
                }
            }
        });
    }

    /**
     * When on ad view is visible, if configuration is present, restart ad view,
     * otherwise start loading ad view. This function also handles the situation
     * when return from fullscreen, we recover to the previous configuration.
     *
     */
    protected void onAdViewVisible() {
        Log.d("onAdViewVisible " + mAdView);

        // Both must be present to resume; otherwise the ad is discarded and loaded again from the
        // saved string.
        if(isReady() && mFullscreenAdConfiguration != null) {
            mAdConfiguration = mFullscreenAdConfiguration;
            mAdView.startAd();
            mFullscreenAdConfiguration = null;
        } else {
            reset();
            load(mVastString);
        }
    }

    /**
     * When on ad view is invisible, only log it
     */
    protected void onAdViewInvisible() {
        Log.d("onAdViewInvisible " + mAdView);
    }

    @Override
    public void onScreenOn() {
        Log.d("***** onSCreeenOn");
        onAdViewVisible();
    }

    @Override
    public void onScreenOff() {
        Log.d("***** onScreenOff");
        // Screen off drops the ad and the view entirely; screen on goes through onAdViewVisible
        // and reloads.
        reset();

        if (mAdView != null) {
            mAdView.reset();
            Views.removeFromParent(mAdView);
            mAdView = null;
        }
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------
    private void init(Context context, String pubId, Env env) {
        mContext = context;
        mConfig = Config.createInstance(context, env);
        mConfig.setPubId(pubId);

        mAdConfiguration = null;
        // The handler binds to the looper of the constructing thread, so the manager must be built
        // on a looper thread.
        mHandler = new Handler();

        initializeScreenDimensions();
        CacheService.initialize(mContext);
    }

    private void ready() {
        Log.d("Ad is ready.");

        // With a view already on screen the new ad starts in place instead of notifying the
        // listener.
        if (mAdView != null) {
            mAdView.startAd();
        } else {
            onReadyToPlayAd();
        }
    }

    private void reset() {
        mAdConfiguration = null;
        mFullscreenAdConfiguration = null;

        mContentView = null;

        if(mRequesting != null) {
            mRequesting.cancel();
            mRequesting = null;
        }
    }

    private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
        MediaFile bestMediaFile = null;
        double bestMediaFitness = Double.POSITIVE_INFINITY;

        for (MediaFile m : mediaFiles) {
            String mediaType = m.getType();
            URL mediaUrl = m.getUrl();
            // Only mp4 and 3gpp files with a url are scored.
            if (!VIDEO_MIME_TYPES.contains(mediaType) || mediaUrl == null) {
                continue;
            }

            int mediaWidth = m.getWidth();
            int mediaHeight = m.getHeight();
            // Zero sizes are skipped because they would divide by zero or take the log of zero in
            // the fitness.
            if (mediaWidth <= 0 || mediaHeight <= 0) {
                continue;
            }

            double mediaFitness = calculateFitness(mediaWidth, mediaHeight);
            if (mediaFitness < bestMediaFitness) {
                bestMediaFitness = mediaFitness;
                bestMediaFile = m;
            }
        }

        // Falls back to the first file of the current configuration when none scored, even if it
        // is not a supported video type; an empty list yields null.
        if (bestMediaFile == null && !mAdConfiguration.getVastAd().getMediaFiles().isEmpty()) {
            bestMediaFile = mAdConfiguration.getVastAd().getMediaFiles().get(0);
        }

        return bestMediaFile;
    }

    private double calculateFitness(int width, int height) {
        // Example: 640x360 on a 640x360 dp screen gives both ratios 1, both logs 0, fitness 0. At
        // 1280x720 the area ratio is 4, adding 70 * 16 * ln 4, about 1553.
        double mediaAspectRatio = ((double)width) / height;
        // Computed in int, so very large width times height overflows before the division.
        int mediaArea = width * height;
        double aspectRatioRatio = mediaAspectRatio / mScreenAspectRatio;
        double areaRatio = ((double)mediaArea) / mScreenArea;
        // The area term is scaled by the squared ratio, so oversized files cost far more than
        // equally undersized ones.
        return ASPECT_RATIO_WEIGHT * Math.abs(Math.log(aspectRatioRatio)) +
                AREA_WEIGHT * (Math.pow(areaRatio, 2) * Math.abs(Math.log(areaRatio)));
    }

    private void downloadMediaFile(final VastAd vastAd) {
        // initialize disk cache
        if (!CacheService.initializeDiskCache(mContext)) {
            onFailedToPlayAd(ErrorCode.CACHE_SERVICE_ERROR);
            return;
        }

        // check if current media url is in disk cache, then load it from there
        // otherwise we download it from the network, and play it from the network while
        // the disk download is running.
        if(!updateBestMediaFileDiskUrl(vastAd)) {
            VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(
                    new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                        @Override
                        public void onComplete(boolean success) {
                            Log.d("Finished download: " + vastAd.getBestMediaFileNetworkUrl() + " sucess = " + success);
                        }
                    });

            try {
                Log.d("Start download: " + vastAd.getBestMediaFileNetworkUrl());
                AsyncTasks.safeExecuteOnExecutor(vastVideoDownloadTask, vastAd.getBestMediaFileNetworkUrl());
            } catch (Exception e) {
                Log.e(ErrorCode.UNSPECIFIED, e);
                onFailedToPlayAd(ErrorCode.UNSPECIFIED);
            }
        }
    }

    private boolean updateBestMediaFileDiskUrl(VastAd vastAd) {
        String networkMediaFileUrl = vastAd.getBestMediaFileNetworkUrl();
        boolean cached = false;
        if(CacheService.containsKeyDiskCache(networkMediaFileUrl)) {
            String filePathDiskCache = CacheService.getFilePathDiskCache(networkMediaFileUrl);
            vastAd.setBestMediaFileDiskUrl(filePathDiskCache);
            cached = true;
        }

        return cached;
    }

    private void updateBestMediaFileNetworkUrl(VastAd vastAd) {
        MediaFile bestMediaFile = selectBestMediaFile(vastAd.getMediaFiles());
        vastAd.setBestMediaFileNetworkUrl(bestMediaFile.getUrl().toString());
    }

    private void initializeScreenDimensions() {
        Point screenDimensions = DeviceUtils.getDeviceDimensions(mContext);
        int x = screenDimensions.x;
        int y = screenDimensions.y;

        // The long side is always treated as width so ratios match landscape video regardless of
        // orientation.
        int screenX = Math.max(x, y);
        int screenY = Math.min(x, y);
        float density = mContext.getResources().getDisplayMetrics().density;
        // Converted to dp and rounded up; for example 1920x1080 at density 3 becomes 640x360,
        // ratio 1.78, area 230400.
        int dpX = (int) Math.ceil(screenX / density);
        int dpY = (int) Math.ceil(screenY / density);

        mScreenAspectRatio = ((double) dpX) / dpY;
        mScreenArea = dpX * dpY;
    }

    private Long generateIdentifier(String identifierKey) {
        SharedPreferences pref = mContext.getSharedPreferences(Const.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        Long broadcastId = pref.getLong(identifierKey, -1);
        // -1 marks an unset value; the loop keeps only positive ids so -1, the receiver's
        // missing-extra default, never matches.
        if(broadcastId == -1) {
            Random rand = new Random();

            do {
                broadcastId = rand.nextLong();
            } while (broadcastId <= 0);

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastId);
            editor.apply();
        }

        return broadcastId;
    }

    private void registerScreenStateBroadcastReceiver() {
        Log.d("register");
        // Unregisters first so repeated showAd calls keep at most one screen receiver.
        unregisterScreenStateBroadcastReceiver();
        mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
        mScreenStateBroadcastReceiver.register(mContext);
    }

    private void unregisterScreenStateBroadcastReceiver() {
        Log.d("unregister");
        if (mScreenStateBroadcastReceiver != null) {
            mScreenStateBroadcastReceiver.unregister();
        }
    }

    private void registerAdManagerBroadcastReceiver(Context context) {
        // The previous receiver is dropped before a new one is made, so only one listens per
        // manager.
        unregisterAdManagerBroadcastReceiver();

        mAdManagerBroadcastIdentifier = generateIdentifier(Const.ADMANAGER_BROADCAST_IDENTIFIER_KEY);
        mAdManagerBroadcastReceiver = new TinyAdManagerBroadcastReceiver(this, mAdManagerBroadcastIdentifier);
        mAdManagerBroadcastReceiver.register(context);
    }

    private void unregisterAdManagerBroadcastReceiver() {
        // The field is left set after unregister; unregister itself is a no-op once its context is
        // cleared.
        if (mAdManagerBroadcastReceiver != null) {
            mAdManagerBroadcastReceiver.unregister();
        }
    }

}
