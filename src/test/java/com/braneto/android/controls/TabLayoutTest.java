/*
 * Checks that taps on tabs reach the selection listener in order, that a tab whose own enabled
 * flag is off can still be selected and reselected, and that disabling the whole layout drops taps
 * without a trace.
 */
package com.braneto.android.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabLayoutTest {

    @Test
    public void tapsReportTheSelectionAndAreIgnoredWhileTheViewIsDisabled() {
        TabLayout tabs = new TabLayout(RuntimeEnvironment.getApplication());
        tabs.addTab(tabs.newTab().setText(android.R.string.ok));
        tabs.addTab(tabs.newTab().setText(android.R.string.cancel));
        final List<String> calls = new ArrayList<>();
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) { calls.add("selected " + tab.getPosition()); }
            public void onTabUnselected(TabLayout.Tab tab) { calls.add("unselected " + tab.getPosition()); }
            public void onTabReselected(TabLayout.Tab tab) { calls.add("reselected " + tab.getPosition()); }
        });
        // The first added tab is already selected when the listener is set, so the log never holds
        // a "selected 0" entry.
        assertSame(tabs.getTabAt(0), tabs.getSelectedTab());

        // A disabled tab still reaches the listener, which leads the user to what enables it.
        tabs.getTabAt(1).setEnabled(false);
        // The first click moves the selection from 0 to 1, logging "unselected 0" then "selected
        // 1"; the second click lands on the tab already selected and logs only "reselected 1".
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(1).performClick();
        assertSame(tabs.getTabAt(1), tabs.getSelectedTab());

        // Once the layout itself is disabled, the click on tab 0 leaves the selection on tab 1 and
        // logs nothing, so the log keeps exactly three entries.
        tabs.setEnabled(false);
        tabs.getChildAt(0).performClick();
        assertSame(tabs.getTabAt(1), tabs.getSelectedTab());
        assertEquals("[unselected 0, selected 1, reselected 1]", calls.toString());
    }
}
