/*
 * Exercises TinyAdManager through TestHost helpers. load builds a manager whose listener adds
 * "ready" or the ErrorCode name to the shared mEvents list, and show puts the ad into mContainer
 * and returns the TinyAdView it added. The tests drive playback with play, click the view's
 * private buttons reached through field, and then check mEvents, how often TAG_URL was requested
 * and which events were tracked. The fullscreen tests build TinyFullscreenActivity with
 * Robolectric, either from the intent that an inline tap started or from one carrying a loaded
 * configuration.
 */
package com.nordelin.ads.tiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.TestHost;
import com.nordelin.common.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * TinyAdManager: loading a VAST tag or inline VAST, playing it in a TinyAdView, and its
 * fullscreen activity.
 */
public class TinyAdManagerTest extends TestHost {

    /**
     * Ad tag loaded by most tests; comparing requests(TAG_URL) with 1 or 2 tells a fresh fetch
     * from a reuse of the parsed ad.
     */
    static final String TAG_URL = "http://ads.example/v2/vast.xml.php?s=tiny";

    /**
     * Returns once at least one listener callback has followed this load, so a test can call it
     * twice and each call waits for its own result.
     */
    TinyAdManager load(String vast) {
        TinyAdManager adManager = new TinyAdManager(mActivity, "pub-1");
        adManager.setTinyAdListener(new TinyAdListener() {
            public void onReadyToPlayAd() { mEvents.add("ready"); }
            public void onFailedToPlayAd(ErrorCode errorCode) { mEvents.add(errorCode.name()); }
        });
        // Taken before load, so a callback that lands while load is still running is still
        // counted, and earlier events in mEvents are not mistaken for this load's.
        int heard = mEvents.size();
        adManager.load(vast);
        waitFor(() -> mEvents.size() > heard);
        return adManager;
    }

    /**
     * Waits until mContainer holds exactly one child and returns that child as a TinyAdView; the
     * container must be empty beforehand or the wait and the cast would pick up the wrong view.
     */
    TinyAdView show(TinyAdManager adManager) {
        adManager.showAd(mContainer);
        waitFor(() -> mContainer.getChildCount() == 1);
        return (TinyAdView) mContainer.getChildAt(0);
    }

    @Test
    public void loadsAVastTagUrlOrInlineVast() {
        TinyAdManager fromUrl = load(TAG_URL);
        // Both loads report ready, but only the URL load fetches anything, hence one request for
        // TAG_URL.
        TinyAdManager inline = load(VAST);

        assertEquals(List.of("ready", "ready"), mEvents);
        assertEquals(1, requests(TAG_URL));
        assertEquals("Find the Character", inline.getAdConfiguration().getVastAd().getAdTitle());
        // Pins which of the declared media files getBestMediaFileUrl picks on the test screen.
        assertEquals("http://cdn.videoads.example/media/ad-480x270.mp4",
                fromUrl.getAdConfiguration().getVastAd().getBestMediaFileUrl());
    }

    @Test
    public void loadWithoutArgumentsReloadsTheLastVast() {
        TinyAdManager adManager = load(TAG_URL);
        // After destroy, load() with no argument fetches the tag again instead of reusing the
        // parsed ad, which the second request proves; the helper is not used here, so the wait is
        // on a total of two events.
        adManager.destroy();
        adManager.load();
        waitFor(() -> mEvents.size() == 2);

        assertEquals(List.of("ready", "ready"), mEvents);
        assertEquals(2, requests(TAG_URL));
    }

    @Test
    public void adWithoutMediaFilesIsNoAd() {
        // With DOTALL the regex removes the whole MediaFiles element across lines; with nothing to
        // play the manager reports NO_AD and isReady stays false.
        TinyAdManager adManager = load(VAST.replaceAll("(?s)<MediaFiles>.*</MediaFiles>", ""));

        assertEquals(List.of("NO_AD"), mEvents);
        assertFalse(adManager.isReady());
    }

    @Test
    public void showAdPlaysWithSoundButtonsAndEndCredits() {
        TinyAdView adView = show(load(TAG_URL));
        play(1500);
        ImageView soundOn = field(adView, "mSoundOnButton");
        assertEquals(View.VISIBLE, soundOn.getVisibility());
        assertTrue(soundOn.getDrawable() instanceof BitmapDrawable);
        // The tracked list must later show mute before unmute.
        soundOn.performClick();
        // Playing the full media duration reaches the end, where the end-credit layout shows.
        play(MEDIA_DURATION);
        assertEquals(View.VISIBLE, ((View) field(adView, "mEndCreditLayout")).getVisibility());
        ((View) field(adView, "mReplayButton")).performClick();
        play(500);
        VideoView videoView = field(field(adView, "mVastPlayer"), "mVideoView");
        assertTrue(videoView.isPlaying());
        ((View) field(adView, "mLinkButton")).performClick();
        waitFor(() -> tracked().contains("click"));

        List<String> tracked = tracked();
        // indexOf compares first occurrences only, so events repeated after the replay do not
        // change these order checks.
        assertTrue(tracked.indexOf("mute") < tracked.indexOf("unmute"));
        assertTrue(tracked.indexOf("start") < tracked.indexOf("firstQuartile"));
        assertTrue(tracked.indexOf("firstQuartile") < tracked.indexOf("midpoint"));
        assertTrue(tracked.indexOf("midpoint") < tracked.indexOf("thirdQuartile"));
        assertTrue(tracked.indexOf("thirdQuartile") < tracked.indexOf("complete"));
        assertEquals("http://www.puzzlog.example/findchara", startedActivities().get(0).getDataString());
    }

    @Test
    public void playbackErrorIsReportedAndTheSoundButtonsThenDoNothing() {
        // Each shadow MediaPlayer gets MEDIA_DURATION length, a 100 ms preparation delay and an
        // unknown error 2000 ms in, so play(3000) runs past the failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 100);
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        TinyAdView adView = show(load(TAG_URL));
        play(3000);
        ((View) field(adView, "mSoundOnButton")).performClick();
        ((View) field(adView, "mSoundOffButton")).performClick();
        // back in the app, the ad is loaded again for the failed view
        visible(mActivity, false);
        visible(mActivity);
        waitFor(() -> requests(TAG_URL) == 2);

        // Only the first load's callbacks appear: ready, then the playback error by name; the
        // reload after resuming adds nothing to mEvents.
        assertEquals(List.of("ready", "FAILED_TO_PREPARE_MEDIA"), mEvents);
    }

    @Test
    public void reattachedAdPlaysAgain() {
        TinyAdView adView = show(load(TAG_URL));
        play(2000);
        // Detaching and re-adding the same view makes it fetch the tag again and restart, so start
        // is tracked twice.
        mContainer.removeView(adView);
        mContainer.addView(adView);
        waitFor(() -> requests(TAG_URL) == 2);
        play(2000);

        assertEquals(2, tracked().stream().filter("start"::equals).count());
    }

    @Test
    public void droppedPlayerEndsItsLoop() {
        VastPlayer player = new VastPlayer(mActivity);
        Thread loop = field(field(player, "videoLoop"), "thread");
        // Drops the only local reference; the repeated System.gc in the wait lets the player be
        // collected, and the wait ends only once its loop thread has stopped.
        player = null;
        waitFor(() -> {
            System.gc();
            return !loop.isAlive();
        });
    }

    @Test
    public void tapOpensFullscreenAndClosingResumesTheInlineAd() {
        TinyAdManager adManager = load(TAG_URL);
        TinyAdView adView = show(adManager);
        play(2000);
        ((View) field(adView, "mVastPlayer")).performClick();
        Intent intent = startedActivities().get(0);
        // The inline activity is hidden while the fullscreen one is shown.
        visible(mActivity, false);
        ActivityController<TinyFullscreenActivity> fullscreen = Robolectric.buildActivity(TinyFullscreenActivity.class, intent).setup();
        visible(fullscreen.get());
        play(3000);
        // Position reached after 2000 ms inline plus 3000 ms in fullscreen.
        float fullscreenTime = ((TinyAdConfiguration) field(fullscreen.get(), "mAdConfiguration")).getVastAd().getCurrentTime();
        ((View) field(fullscreen.get(), "mCloseButton")).performClick();
        fullscreen.pause().stop().destroy();
        play(100);
        visible(mActivity);
        play(500);

        // Over 4000 ms shows fullscreen went on from the inline position instead of starting at
        // zero.
        assertTrue(fullscreenTime > 4000);
        // The inline ad resumes at or after the fullscreen position, with no second fetch of the
        // tag.
        assertTrue(adManager.getAdConfiguration().getVastAd().getCurrentTime() >= fullscreenTime);
        assertTrue(tracked().contains("exitFullscreen"));
        assertEquals(1, requests(TAG_URL));
    }

    /**
     * Builds the fullscreen activity straight from a newly loaded configuration put into the
     * intent under AD_CONFIGURATION_KEY, without an inline view.
     */
    TinyFullscreenActivity fullscreen() {
        Intent intent = new Intent(mActivity, TinyFullscreenActivity.class)
                .putExtra(TinyFullscreenActivity.AD_CONFIGURATION_KEY, load(TAG_URL).getAdConfiguration());
        return Robolectric.buildActivity(TinyFullscreenActivity.class, intent).setup().get();
    }

    @Test
    public void screenOffFinishesTheFullscreenAd() {
        TinyFullscreenActivity fullscreen = fullscreen();
        assertNotNull(((ImageView) field(fullscreen, "mCloseButton")).getDrawable());
        // A screen-off broadcast alone finishes the fullscreen activity.
        fullscreen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        play(100);

        assertTrue(fullscreen.isFinishing());
    }

    @Test
    public void finishBroadcastFinishesTheFullscreenAd() {
        TinyFullscreenActivity fullscreen = fullscreen();
        // Receiver registered for id 7; a finish sent for id 8 is ignored, and only the matching
        // id finishes the activity.
        new TinyFullscreenActivityBroadcastReceiver(fullscreen, 7).register(fullscreen);
        TinyFullscreenActivityBroadcastReceiver.broadcastAction(fullscreen, 8, TinyFullscreenActivityBroadcastReceiver.ACTION_FINISH);
        play(100);
        assertFalse(fullscreen.isFinishing());
        TinyFullscreenActivityBroadcastReceiver.broadcastAction(fullscreen, 7, TinyFullscreenActivityBroadcastReceiver.ACTION_FINISH);
        play(100);

        assertTrue(fullscreen.isFinishing());
    }
}
