/*
 * Checks VastRequest's parsing by acting as its listener. vastAdDidLoaded adds the PlacementInfo
 * and then the VastAd to mHeard, failedToLoadVastAd adds the ErrorCode, and buildVastAdTagUrl
 * hands the URL back unchanged. Tests feed the stub VAST document, or an edited copy, to loadXML
 * and read the results back by position in mHeard.
 */
package com.nordelin.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What VastRequest reads of a VAST document into VastAd and PlacementInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class VastRequestTest implements VastRequest.VastRequestListener {

    /**
     * Callbacks in the order they arrive; after a successful load, index 0 holds the placement and
     * index 1 the ad.
     */
    final List<Object> mHeard = new ArrayList<>();

    public URL buildVastAdTagUrl(URL url) {
        return url;
    }

    public void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd) {
        mHeard.add(placementInfo);
        mHeard.add(vastAd);
    }

    public void failedToLoadVastAd(ErrorCode errorCode) {
        mHeard.add(errorCode);
    }

    @Test
    public void inLineAdIsReadWithItsExtensions() {
        // mHeard is read right after loadXML returns, so the result must be reported before the
        // call returns.
        new VastRequest(this).loadXML(TestHost.read("stubs/server/vast.xml"));
        PlacementInfo placement = (PlacementInfo) mHeard.get(0);
        VastAd ad = (VastAd) mHeard.get(1);

        assertFalse(placement.isSoundEnabled());
        assertEquals(0, placement.getSkipOffset());
        assertEquals("creative-1", ad.getCreativeId());
        assertEquals(8000, ad.getDuration());
        // The ad's skip offset of 3000 ms comes from skipoffset 00:00:03, while the placement's
        // stays 0.
        assertEquals(3000, ad.getSkipOffset());
        assertEquals("http://www.puzzlog.example/findchara", ad.getClickThrough());
        assertEquals(5, ad.getMediaFiles().size());
        assertEquals(480, ad.getMediaFiles().get(2).getWidth());
        assertEquals("video/webm", ad.getMediaFiles().get(4).getType());
        assertEquals("http://track.ads.example/track/inview",
                ad.getTrackingEvents().get(VastTrackingEvent.EXT_INVIEW.toString()).get(0).toString());
        assertEquals("http://cdn.videoads.example/ui/endcredit.png", ad.getEndCreditImageUrl());
        assertEquals("Play now", ad.getLinkText());
        assertTrue(ad.isFullscreenEnabled());
        assertFalse(ad.isAutoRedirectEnabled());
    }

    @Test
    public void percentageSkipOffsetIsAShareOfTheDuration() {
        new VastRequest(this).loadXML(TestHost.read("stubs/server/vast.xml").replace("skipoffset=\"00:00:03\"", "skipoffset=\"25%\""));

        // 25% of the 8000 ms duration gives 2000 ms.
        assertEquals(2000, ((VastAd) mHeard.get(1)).getSkipOffset());
    }

    @Test
    public void cancelledRequestIsSilent() {
        VastRequest request = new VastRequest(this);
        // After cancel, loadXML calls neither listener method, not even for a minimal document.
        request.cancel();
        request.loadXML("<VAST version=\"3.0\"/>");

        assertTrue(mHeard.isEmpty());
    }
}
