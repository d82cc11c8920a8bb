/*
 * Checks that CheckLicenseFragment and CheckLicenseView both call ARNativeWrapper.CheckLicense.
 * The call goes through a Robolectric shadow that records the AssetManager passed and always
 * refuses. The test also checks that a refusal leaves the fragment added and the activity running.
 */
package com.bradavan.checklicense;

import android.content.res.AssetManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.bradavan.ar.recognition.ARNativeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The licence check pieces for a host's screens; the engine's check is refused, and recorded here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CheckLicenseTest.RefusingLicence.class)
public class CheckLicenseTest {

    @Implements(ARNativeWrapper.class)
    public static class RefusingLicence {
        static final List<AssetManager> checked = new ArrayList<>();

        @Implementation
        protected static boolean CheckLicense(AssetManager am) {
            checked.add(am);
            return false;
        }
    }

    @Test
    public void fragmentAndInflatedViewRunTheCheckAndStayOnRefusal() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CheckLicenseFragment fragment = new CheckLicenseFragment();
        // commitNow takes the fragment through view creation at once, so the single recorded call
        // and its AssetManager can be checked right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.getView() instanceof FrameLayout);
        assertEquals(1, RefusingLicence.checked.size());
        assertSame(activity.getAssets(), RefusingLicence.checked.get(0));
        assertTrue(fragment.isAdded());
        assertFalse(activity.isFinishing());

        // as LayoutInflater builds a view from XML: the attribute constructor, then onFinishInflate
        CheckLicenseView view = new CheckLicenseView(activity, Robolectric.buildAttributeSet().build());
        // The constructor alone makes no check; the count moves from 1 to 2 only after
        // onFinishInflate.
        assertEquals(1, RefusingLicence.checked.size());
        view.onFinishInflate();
        assertEquals(2, RefusingLicence.checked.size());
        assertFalse(activity.isFinishing());
    }
}
