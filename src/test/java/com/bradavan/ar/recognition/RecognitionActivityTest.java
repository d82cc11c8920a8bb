/*
 * Builds RecognitionActivity through Robolectric's full setup. It checks that the layout places a
 * RecognitionFragment under R.id.fragment and that the refused licence has already made the
 * activity finish.
 */
package com.bradavan.ar.recognition;

import com.bradavan.ar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecognitionActivityTest {

    @Test
    public void startsWithItsFragmentAndTheRefusedLicenceClosesIt() {
        ActivityController<RecognitionActivity> controller = Robolectric.buildActivity(RecognitionActivity.class).setup();
        RecognitionActivity activity = controller.get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment) instanceof RecognitionFragment);
        assertTrue("the refused licence closes the screen", activity.isFinishing());
        // Finishing alone does not destroy the activity, so the controller walks it through pause,
        // stop and destroy.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
