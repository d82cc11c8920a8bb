/*
 * Checks that the static DiscoverNativeWrapper calls for interest points found and lost reach two
 * places. One is the listener a DiscoverManager registered at startRecognition; the other is the
 * list GetInterestPointList returns. ShadowDiscoverNativeWrapper supplies public ids and positions
 * by internal id. The manager's own recognition is not running because the licence is refused.
 */
package com.bradavan.discover;

import android.app.Activity;

import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.InterestPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The discover engine's interest point calls, reaching the listener a DiscoverManager registered. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverNativeWrapperTest {
    /**
     * Records each listener call in order, as "found n" or "lost n".
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // The listener and interest_points are static, so they are reset after each test to keep
        // them from leaking into the next one.
        DiscoverNativeWrapper.SetDiscoverListener(null);
        DiscoverNativeWrapper.interest_points = null;
    }

    @Test
    public void interestPointsFoundLostAndPositioned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DiscoverManager manager = new DiscoverManager(activity, null, activity.getAssets());
        manager.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.DISCOVER,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null), null, new IDiscoverListener() {
            @Override public void InterestPointFound(int id) { events.add("found " + id); }
            @Override public void InterestPointLost(int id) { events.add("lost " + id); }
        });
        assertTrue("the licence stays refused", activity.isFinishing());
        assertFalse(manager.isRecognitionRunning());

        // The list is set to null before the first event so that only the points added below are
        // counted.
        DiscoverNativeWrapper.interest_points = null;
        ShadowDiscoverNativeWrapper.publicIds.put(3, "poi-3");
        ShadowDiscoverNativeWrapper.positions.put(3, new float[]{12f, 34f});
        DiscoverNativeWrapper.InterestPointFound(3);
        // A second find of id 3 adds no second point but still reaches the listener, so events
        // lists it twice while the list holds 2 points.
        DiscoverNativeWrapper.InterestPointFound(3);
        DiscoverNativeWrapper.InterestPointFound(4);

        List<InterestPoint> points = manager.GetInterestPointList();
        assertEquals(2, points.size());
        assertEquals("poi-3", points.get(0).getPublicID());
        assertEquals(12f, points.get(0).getX(), 0f);
        assertEquals(34f, points.get(0).getY(), 0f);
        // Id 4 has no shadow entry, so its point has a null public id.
        assertNull(points.get(1).getPublicID());
        assertEquals(4, points.get(1).getInternalID());

        DiscoverNativeWrapper.InterestPointLost(3);
        assertEquals(1, manager.GetInterestPointList().size());
        assertEquals(4, manager.GetInterestPointList().get(0).getInternalID());
        assertEquals("[found 3, found 3, found 4, lost 3]", events.toString());
    }
}
