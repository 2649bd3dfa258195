/*
 * Drives the first-run tutorial under Robolectric: launching the main activity and following the
 * activity it starts leads to the tutorial, whose pager and skip button are then checked together.
 */
package com.braneto.android.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.braneto.android.Launch;
import com.braneto.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /** M3: the first run's tutorial: four pages, skip, and get started on the last page. */
    @Test
    public void pagesSkipAndGetStarted() throws Exception {
        TutorialActivity tutorial = (TutorialActivity) Launch.follow(Launch.main());
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        Button skip = tutorial.findViewById(R.id.skipButton);
        // Four pages means the last page index is 3, the page where the button's label changes to
        // get started.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(tutorial.getString(R.string.tutorial_skip), skip.getText().toString());
        pager.setCurrentItem(3, false);
        assertEquals(tutorial.getString(R.string.tutorial_get_started), skip.getText().toString());
        // Going back to page 2 checks that the label returns to skip rather than keeping the get
        // started text.
        pager.setCurrentItem(2, false);
        assertEquals(tutorial.getString(R.string.tutorial_skip), skip.getText().toString());
        skip.performClick();
        assertTrue(tutorial.isFinishing());
    }
}
