/*
 * Checks that the application returns the same Tracker on each getTracker call and that the
 * tracker keeps the id from its configuration resource, read by reflection because Tracker has no
 * getter.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsApplicationTest {

    @Test
    public void getTrackerGivesOneSharedTrackerFromItsConfiguration() {
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        Tracker tracker = application.getTracker();

        assertSame(tracker, application.getTracker());
        assertEquals("UA-00000000-1", ReflectionHelpers.getField(tracker, "mTrackingId"));
    }
}
