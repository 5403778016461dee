/*
 * Robolectric tests of AdManager's load path against TestHost's local ad server. Each test builds
 * a manager whose listeners append event names to mEvents, calls load, then runs the main looper
 * until the expected number of events has arrived. The server's request log shows what was
 * fetched, so the tests check both the requested URLs and which media were downloaded. Some tests
 * replace the served VAST first to exercise wrappers, bad responses, missing media and unreachable
 * hosts.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading an ad with AdManager: the request, the chosen media file, wrappers, errors and the
 * preload types.
 */
public class AdManagerTest extends TestHost {

    @Test
    public void loadRequestsTheAdAndChoosesTheBestFittingMp4() {
        // load() returns after the first listener event, so asserting a one-element list shows
        // that ready was the only outcome.
        AdManager adManager = load();

        assertEquals(List.of("ready"), mEvents);
        // Only the prefix is checked: the publisher id goes in the s parameter, and the value of
        // ty is not checked.
        assertTrue(mServer.requests().get(0).startsWith("http://ads.example/v2/vast.xml.php?s=pub-1&ty="));
        // the exactly fitting webm and the 3gpp are passed over for the nearest mp4
        assertEquals("http://cdn.videoads.example/media/ad-480x270.mp4",
                adManager.getAdConfiguration().getVastAd().getBestMediaFileUrl());
    }

    @Test
    public void nativeAdListenerIsToldTheTitleAndDescription() {
        AdManager adManager = newAdManager();
        List<NativeAd> nativeAds = new ArrayList<>();
        adManager.setNativeAdListener(nativeAds::add);
        adManager.load();
        waitFor(() -> !nativeAds.isEmpty());

        assertEquals("Find the Character", nativeAds.get(0).getAdTitle());
        assertEquals("Spot the hidden characters in every picture.", nativeAds.get(0).getAdDescription());
        // With a native ad listener set, the ad is expected to be reported through it alone,
        // leaving the AdListener silent.
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void wrapperIsFollowedWithItsMacrosSubstituted() {
        // The wrapper's tag URI uses two macro styles, [app_id] and ${user_id}; &amp; is the XML
        // escape of the query's ampersand.
        mServer.serve("/v2/vast.xml.php", "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>"
                + "http://ads.example/wrapped/vast.xml.php?app=[app_id]&amp;uid=${user_id}</VASTAdTagURI></Wrapper></Ad></VAST>");
        AdManager adManager = load();

        assertEquals(List.of("ready"), mEvents);
        // The follow-up request must carry both macros replaced, the app id by the app's package
        // name, and it must be sent exactly once.
        assertEquals(1, requests("/wrapped/vast.xml.php?app=com.puzzlog.findChara&uid=00000000-0000-0000-0000-000000000000"));
        assertEquals("findchara-1", adManager.getAdConfiguration().getVastAd().getAdId());
    }

    @Test
    public void loadErrorsReachTheListenerWithTheirCode() {
        // One manager loads four times, and the test waits for each new event before swapping the
        // response, which keeps the four failures in a fixed order.
        AdManager adManager = newAdManager();
        // An HTML body is not VAST at all and is expected as SERVER_ERROR, while the empty but
        // valid VAST document below is expected as NO_AD.
        mServer.serve("/v2/vast.xml.php", "<html><body>not an ad</body></html>");
        adManager.load();
        waitFor(() -> mEvents.size() == 1);
        mServer.serve("/v2/vast.xml.php", "<VAST version=\"3.0\"/>");
        adManager.load();
        waitFor(() -> mEvents.size() == 2);
        // Cutting out the MediaFiles block leaves an ad with nothing to play, also reported as
        // NO_AD; the (?s) flag lets .* span lines.
        mServer.serve("/v2/vast.xml.php", VAST.replaceAll("(?s)<MediaFiles>.*</MediaFiles>", ""));
        adManager.load();
        waitFor(() -> mEvents.size() == 3);
        assertFalse(adManager.isReady());
        // With the server stopped the request cannot connect, which is expected as NETWORK_ERROR.
        mServer.stop();
        adManager.load();
        waitFor(() -> mEvents.size() == 4);

        assertEquals(List.of("SERVER_ERROR", "NO_AD", "NO_AD", "NETWORK_ERROR"), mEvents);
    }

    @Test
    public void loadWithoutHardwareAccelerationFails() throws Exception {
        // Acceleration is cleared both from the window, where TestHost set it, and from the
        // activity info, since a check like Views.hasHardwareAcceleration accepts either one.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        ActivityInfo info = mActivity.getPackageManager().getActivityInfo(mActivity.getComponentName(), 0);
        info.flags &= ~ActivityInfo.FLAG_HARDWARE_ACCELERATED;
        // Registering the edited info with the shadow package manager makes later lookups see the
        // cleared flag.
        shadowOf(mActivity.getPackageManager()).addOrUpdateActivity(info);
        load();

        assertEquals(List.of("HARDWARE_ACCELERATION_DISABLED"), mEvents);
        // The check fails before any request is made, so the server log stays empty.
        assertTrue(mServer.requests().isEmpty());
    }

    @Test
    public void preloadTypesDecideWhereTheVideoComesFrom() {
        // Each preload type gets its own manager, but mEvents accumulates across them, so each
        // wait counts one more event than the last.
        AdManager none = newAdManager();
        none.setPreloadType(AdManager.PreloadType.NONE);
        none.load();
        waitFor(() -> mEvents.size() == 1);
        assertEquals("http://cdn.videoads.example/media/ad-480x270.mp4",
                none.getAdConfiguration().getVastAd().getBestMediaFileUrl());
        // With NONE, the best media URL stays the remote one and no media file is requested.
        assertEquals(0, requests("/media/"));

        AdManager all = newAdManager();
        all.setPreloadType(AdManager.PreloadType.ALL);
        all.load();
        waitFor(() -> mEvents.size() == 2);
        String cached = all.getAdConfiguration().getVastAd().getBestMediaFileUrl();
        // With ALL, the URL is replaced by the path of a local cache file, which must exist after
        // a single download.
        assertTrue(new File(cached).isFile());
        assertEquals(1, requests("/media/ad-480x270.mp4"));

        // A second ALL manager, and one left at its default preload type, both reuse the cached
        // file: media requests stay at one and both report the same local path.
        AdManager again = newAdManager();
        again.setPreloadType(AdManager.PreloadType.ALL);
        again.load();
        waitFor(() -> mEvents.size() == 3);
        AdManager metadata = newAdManager();
        metadata.load();
        waitFor(() -> mEvents.size() == 4);

        assertEquals(List.of("ready", "ready", "ready", "ready"), mEvents);
        assertEquals(1, requests("/media/"));
        assertEquals(cached, again.getAdConfiguration().getVastAd().getBestMediaFileUrl());
        assertEquals(cached, metadata.getAdConfiguration().getVastAd().getBestMediaFileUrl());
    }

    @Test
    public void failedDownloadIsACacheServiceError() {
        // Pointing the media URLs at port 1 of localhost makes the download fail while the VAST
        // request itself still succeeds.
        mServer.serve("/v2/vast.xml.php", VAST.replace("http://cdn.videoads.example/media/", "http://localhost:1/"));
        AdManager adManager = newAdManager();
        adManager.setPreloadType(AdManager.PreloadType.ALL);
        adManager.load();
        waitFor(() -> !mEvents.isEmpty());

        // Under ALL, the failed download replaces ready with CACHE_SERVICE_ERROR, and the manager
        // stays unready.
        assertEquals(List.of("CACHE_SERVICE_ERROR"), mEvents);
        assertFalse(adManager.isReady());
    }

    @Test
    public void environmentSetsTheLogLevel() {
        // Passing an Env sets the shared log level: DEVELOPMENT lets debug lines through, while
        // under TEST a debug call returns -1 and warnings still go out.
        new AdManager(mActivity, "pub-1", Env.DEVELOPMENT);
        assertTrue(com.nordelin.common.Log.d("debug") >= 0);
        new AdManager(mActivity, "pub-1", Env.TEST);
        assertEquals(-1, com.nordelin.common.Log.d("debug"));
        assertTrue(com.nordelin.common.Log.w("warning") >= 0);
        // The level is static and outlives this test, so it is set back to SILENT for the tests
        // that follow.
        com.nordelin.common.Log.setLevel(com.nordelin.common.Log.Level.SILENT);
    }
}
