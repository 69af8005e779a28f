/*
 * Checks the three-page guide: the enabled dot follows the current page whether the pager moves or
 * a dot is tapped. The enter button starts LoginActivity and finishes the guide.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import com.quariria.customer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void dotsFollowThePagesAndTheLastPageGoesOnToLogIn() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        LinearLayout dots = guide.findViewById(R.id.ll);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        // Only the current page's dot is enabled, so moving to page 1 disables dot 0.
        pager.setCurrentItem(1);
        assertTrue(dots.getChildAt(1).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        // Tapping a dot moves the pager to that dot's page.
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(dots.getChildAt(2).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());
        guide.findViewById(R.id.btn_enter).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
