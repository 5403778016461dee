/*
 * Runs the app from its activity against a local AdServer started in setUp, which points the JVM's
 * HTTP proxy at itself and records every URL. setUp also sends the log to stdout and registers the
 * test media. The test shows AppActivity, plays past the media's end, tears the activity down and
 * then reads the recorded requests.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import com.nordelin.ads.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The app's start, as the README runs it: AppActivity launched through the manifest against the
 * stand-in ad server, both ads played to their end, the app's log and the server's printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private AdServer mServer;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        mServer = new AdServer();
        TestHost.registerMedia();
    }

    @After
    public void tearDown() {
        // Each test gets its own server on a free port, so this one is stopped afterwards.
        mServer.stop();
    }

    @Test
    public void startShowsBothAdsToTheirEnd() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        TestHost.visible(app.get());
        // The media duration plus 4000 ms, so that both ads can play to their end.
        TestHost.play(TestHost.MEDIA_DURATION + 4000);
        app.pause().stop().destroy();

        List<String> requests = mServer.requests();
        // The full-size ad's request carries a ty parameter, so only its prefix is matched, while
        // the tiny ad's tag is matched whole.
        assertTrue(requests.stream().anyMatch(url -> url.startsWith("http://ads.example/v2/vast.xml.php?s=findchara&ty=")));
        assertTrue(requests.contains("http://ads.example/v2/vast.xml.php?s=findchara-tiny"));
        List<String> tracking = requests.stream().filter(url -> url.contains("/track/")).collect(Collectors.toList());
        // Two complete tracking hits, one for each ad.
        assertEquals(2, tracking.stream().filter(url -> url.endsWith("/complete")).count());
    }
}
