/*
 * Holds one parsed VAST ad's metadata, tracking URLs and media URLs, plus its playback progress.
 * Each tracking method sends one HTTP GET per URL for its event through HttpGetTask on AsyncTasks'
 * executor. impressions(), start(), firstQuartile(), midpoint(), thirdQuartile() and complete()
 * also advance mVastEventState, which the player reads to send these in order. reset(), also run
 * by the constructor, returns progress to NONE, time 0 and no skip offset passed.
 */
package com.nordelin.ads.vast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;
import com.nordelin.common.util.Strings;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class VastAd implements Serializable {

    public static final String EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE = "digest";
    public static final String EXT_RESOURCE_END_CREDIT_IMAGE_TYPE = "end_credit_image";
    public static final String EXT_INTERACTION_LOOP_TYPE = "loop";
    public static final String EXT_INTERACTION_FULLSCREEN_TYPE = "fullscreen";
    public static final String EXT_INTERACTION_AUTO_REDIRECT_TYPE = "autoredirect";
    public static final String EXT_INTERACTION_AD_TITLE_TYPE = "adtitle";
    public static final String EXT_INTERACTION_LINK_TEXT_TYPE = "linktext";

    private String vastVersion;
    private String adId;
    private String adSystem;
    private String adTitle;
    private String description;
    private String advertiser;
    private String creativeId;
    /**
     * getDuration() and getSkipOffset() parse these raw strings on each call. The skip offset may
     * be absolute or a percentage.
     */
    private String durationString;
    private String skipOffsetString;

    private ArrayList<URL> impressions = new ArrayList<URL>();
    /**
     * Keyed by VastTrackingEvent.toString(). trackEvent() looks up by that string, so keys must
     * match it exactly.
     */
    private HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();
    private String clickThrough;
    private ArrayList<URL> clickTrackings = new ArrayList<URL>();
    private ArrayList<URL> errors = new ArrayList<URL>();

    /**
     * trackEvent() reads only trackingEvents, so inView() and outView() send URLs only if they are
     * stored there.
     */
    private HashMap<String, ArrayList<URL>> trackingEventExtensions = new HashMap<String, ArrayList<URL>>();

    private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    private String bestMediaFileDiskUrl;
    private String bestMediaFileNetworkUrl;

    private String endCreditImageUrl;

    private String digestMediaFileDiskUrl;
    private String digestMediaFileNetworkUrl;

    private boolean loopEnabled;
    private boolean fullscreenEnabled;
    private boolean autoRedirectEnabled;
    private boolean adTitleEnabled;
    private String linkText;

    /**
     * Playback position written by the player on each tick while playing and read back to seek
     * after prepare.
     */
    private float currentTime;
    /**
     * Furthest tracking step reached. Never null after construction, which compareStateNext() and
     * the player's compareTo rely on.
     */
    private VastEventState mVastEventState;
    private boolean mWasThroughSkipOffset;

    /**
     * reset() makes the event state non-null before any caller compares it.
     */
    public VastAd() {
        reset();
    }

    public String getVastVersion() {
        return vastVersion;
    }

    public void setVastVersion(final String vastVersion) {
        this.vastVersion = vastVersion;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(final String adId) {
        this.adId = adId;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public void setAdSystem(final String adSystem) {
        this.adSystem = adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(final String adTitle) {
        this.adTitle = adTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(final String advertiser) {
        this.advertiser = advertiser;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(final String creativeId) {
        this.creativeId = creativeId;
    }

    public String getDurationString() {
        return durationString;
    }

    public void setDurationString(final String durationString) {
        this.durationString = durationString;
    }

    public String getSkipOffsetString() {
        return skipOffsetString;
    }

    public void setSkipOffsetString(final String skipOffsetString) {
        this.skipOffsetString = skipOffsetString;
    }

    public ArrayList<URL> getImpressions() {
        return impressions;
    }

    public void setImpressions(final ArrayList<URL> impressions) {
        this.impressions = impressions;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(
            final HashMap<String, ArrayList<URL>> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(final String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public ArrayList<URL> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickTrackings(final ArrayList<URL> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public ArrayList<URL> getErrors() {
        return errors;
    }

    public void setErrors(final ArrayList<URL> errors) {
        this.errors = errors;
    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(final ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public String getBestMediaFileDiskUrl() {
        return bestMediaFileDiskUrl;
    }

    public void setBestMediaFileDiskUrl(final String bestMediaFileDiskUrl) {
        this.bestMediaFileDiskUrl = bestMediaFileDiskUrl;
    }

    public String getBestMediaFileNetworkUrl() {
        return bestMediaFileNetworkUrl;
    }

    public void setBestMediaFileNetworkUrl(String bestMediaFileNetworkUrl) {
        this.bestMediaFileNetworkUrl = bestMediaFileNetworkUrl;
    }

    /**
     * Disk URL first, then network. Returns null if neither is set.
     */
    public String getBestMediaFileUrl() {
        return bestMediaFileDiskUrl != null ? bestMediaFileDiskUrl : bestMediaFileNetworkUrl;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEventExtensions() {
        return trackingEventExtensions;
    }

    public void setTrackingEventExtensions(HashMap<String, ArrayList<URL>> trackingEventExtensions) {
        this.trackingEventExtensions = trackingEventExtensions;
    }

    public void setEndCreditImageUrl(String endCreditImageUrl) {
        this.endCreditImageUrl = endCreditImageUrl;
    }

    public String getDigestMediaFileDiskUrl() {
        return digestMediaFileDiskUrl;
    }

    public void setDigestMediaFileDiskUrl(String digestMediaFileDiskUrl) {
        this.digestMediaFileDiskUrl = digestMediaFileDiskUrl;
    }

    public String getDigestMediaFileNetworkUrl() {
        return digestMediaFileNetworkUrl;
    }

    public void setDigestMediaFileNetworkUrl(String digestMediaFileNetworkUrl) {
        this.digestMediaFileNetworkUrl = digestMediaFileNetworkUrl;
    }

    /**
     * Same disk-first rule as getBestMediaFileUrl().
     */
    public String getDigestMediaFileUrl() {
        return digestMediaFileDiskUrl != null ? digestMediaFileDiskUrl : digestMediaFileNetworkUrl;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public boolean isFullscreenEnabled() {
        return fullscreenEnabled;
    }

    public void setFullscreenEnabled(boolean fullscreenEnabled) {
        this.fullscreenEnabled = fullscreenEnabled;
    }

    public boolean isAutoRedirectEnabled() {
        return autoRedirectEnabled;
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
        this.autoRedirectEnabled = autoRedirectEnabled;
    }

    public boolean isAdTitleEnabled() {
        return adTitleEnabled;
    }

    public void setAdTitleEnabled(boolean adTitleEnabled) {
        this.adTitleEnabled = adTitleEnabled;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(float currentTime) {
        this.currentTime = currentTime;
    }

    public VastEventState getVastEventState() {
        return mVastEventState;
    }

    public void setVastEventState(final VastEventState vastEventState) {
        mVastEventState = vastEventState;
    }

    public boolean wasThroughSkipOffset() {
        return mWasThroughSkipOffset;
    }

    public void setWasThroughSkipOffset(final boolean wasThroughSkipOffset) {
        mWasThroughSkipOffset = wasThroughSkipOffset;
    }

    /**
     * Any exception while parsing is rethrown as AndroidRuntimeException carrying the raw string.
     */
    public int getDuration() {
        try {
            return Strings.parseAbsoluteOffset(durationString);
        } catch (Exception e) {
            throw new AndroidRuntimeException("Invalid VAST duration format:" + durationString);
        }
    }

    /**
     * Percentage example: "25%" becomes 0.25, and a duration of 30 gives round(7.5) = 8. Every
     * failure, including the format exception thrown below and an invalid duration from
     * getDuration(), is caught and logged, and 0 is returned.
     */
    public int getSkipOffset() {
        int skipOffset = 0;
        try {
            if (Strings.isAbsoluteTracker(skipOffsetString)) {
                skipOffset = Strings.parseAbsoluteOffset(skipOffsetString);
            } else if (Strings.isPercentageTracker(skipOffsetString)) {
                final float percentage = Float.parseFloat(skipOffsetString.replace("%", "")) / 100;
                skipOffset = Math.round(getDuration() * percentage);
            } else {
                throw new AndroidRuntimeException(String.format("Invalid VAST skipoffset format: %s", skipOffsetString));
            }
        } catch (Exception e) {
            Log.e(ErrorCode.SERVER_ERROR, e);
        }
        return skipOffset;
    }

    public String getEndCreditImageUrl() {
        return endCreditImageUrl;
    }

    /**
     * Only progress is cleared. Tracking URLs and media data remain.
     */
    public void reset() {
        mVastEventState = VastEventState.NONE;
        currentTime = 0;
        mWasThroughSkipOffset = false;
    }

    /**
     * True when the current state is declared before the given one, for example START before
     * MIDPOINT.
     */
    public boolean compareStateNext(VastEventState state) {
        return (mVastEventState.compareTo(state) < 0);
    }

    /**
     * Sends every impression URL and CREATIVE_VIEW, then sets IMPRESSION. Nothing here stops
     * repeats; the player's state check does that.
     */
    public void impressions() {
        for (URL url : impressions) {
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, url);
            Log.d("Tracking impressions: " + url);
        }
        creativeView();
        mVastEventState = VastEventState.IMPRESSION;
    }

    public void click() {
        for (URL url : clickTrackings) {
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, url);
            Log.d("Tracking click: " + url);
        }
    }

    /**
     * Click trackers are always sent, even without a click-through URL. Starting ACTION_VIEW
     * without FLAG_ACTIVITY_NEW_TASK needs an Activity context.
     */
    public void clickThrough(Context context) {
        click();
        if (clickThrough != null) {
            final Uri uri = Uri.parse(clickThrough);
            final Intent i = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(i);
            Log.d("Click redirect to: " + clickThrough);
        }
    }

    /**
     * An event with no key in trackingEvents sends nothing. Each URL gets its own task.
     */
    public void trackEvent(VastTrackingEvent event) {
        if (trackingEvents.containsKey(event.toString())) {
            final ArrayList<URL> urls = trackingEvents.get(event.toString());
            for (URL url : urls) {
                HttpGetTask request = new HttpGetTask(null);
                AsyncTasks.safeExecuteOnExecutor(request, url);
                Log.d("Tracking " + event.toString() + " : " + url);
            }
        }
    }

    private void creativeView() {
        trackEvent(VastTrackingEvent.CREATIVE_VIEW);
    }

    /**
     * These advancing calls send first, then record the state. Calling one out of order moves the
     * state past earlier steps without sending them.
     */
    public void start() {
        trackEvent(VastTrackingEvent.START);
        mVastEventState = VastEventState.START;
    }

    public void firstQuartile() {
        trackEvent(VastTrackingEvent.FIRST_QUARTILE);
        mVastEventState = VastEventState.FIRST_QUARTILE;
    }

    public void midpoint() {
        trackEvent(VastTrackingEvent.MIDPOINT);
        mVastEventState = VastEventState.MIDPOINT;
    }

    public void thirdQuartile() {
        trackEvent(VastTrackingEvent.THIRD_QUARTILE);
        mVastEventState = VastEventState.THIRD_QUARTILE;
    }

    public void complete() {
        trackEvent(VastTrackingEvent.COMPLETE);
        mVastEventState = VastEventState.COMPLETE;
    }

    /**
     * From here on, calls only send their event and leave the event state unchanged.
     */
    public void mute() {
        trackEvent(VastTrackingEvent.MUTE);
    }

    public void unmute() {
        trackEvent(VastTrackingEvent.UNMUTE);
    }

    public void pause() {
        trackEvent(VastTrackingEvent.PAUSE);
    }

    public void rewind() {
        trackEvent(VastTrackingEvent.REWIND);
    }

    public void resume() {
        trackEvent(VastTrackingEvent.RESUME);
    }

    public void fullscreen() {
        trackEvent(VastTrackingEvent.FULLSCREEN);
    }

    public void exitFullscreen() {
        trackEvent(VastTrackingEvent.EXIT_FULLSCREEN);
    }

    public void expand() {
        trackEvent(VastTrackingEvent.EXPAND);
    }

    public void collapse() {
        trackEvent(VastTrackingEvent.COLLAPSE);
    }

    public void acceptInvitationLinear() {
        trackEvent(VastTrackingEvent.ACCEPT_INVITATION_LINEAR);
    }

    public void closeLinear() {
        trackEvent(VastTrackingEvent.CLOSE_LINEAR);
    }

    public void skip() {
        trackEvent(VastTrackingEvent.SKIP);
    }

    public void progress() {
        trackEvent(VastTrackingEvent.PROGRESS);
    }

    public void inView() {
        trackEvent(VastTrackingEvent.EXT_INVIEW);
    }

    public void outView() {
        trackEvent(VastTrackingEvent.EXT_OUTVIEW);
    }

}
