/*
 * Checks the splash advert over two launches. On the first, WelcomeActivity stores the server's
 * advert under the adv preference and goes straight to MainActivity. On the second, it opens
 * AdvActivity, which shows the advert image and moves on to MainActivity once three seconds of
 * looper time have passed.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.config.App;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvActivityTest {

    @Test
    public void advertDownloadedAtOneStartIsShownAtTheNextThenMain() throws Exception {
        Backend.login("13800005001");
        SharedPreferences preferences = App.getInstance().getPreferences();
        preferences.edit().putBoolean("isGuide", false).apply();
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Waits for both the stored advert and the started activity, since the two can arrive in
        // either order.
        Backend.waitUntil(() -> preferences.contains("adv") && shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // the splash advert (type 1) of the server: id 1 followed by its title
        assertEquals("1新学期骑行季.jpg", preferences.getString("adv", ""));

        // A fresh WelcomeActivity shares the preferences the first one wrote, so it finds the
        // stored advert.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Backend.waitUntil(() -> shadowOf(second).peekNextStartedActivity() != null);
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(AdvActivity.class.getName(), next.getComponent().getClassName());
        AdvActivity advert = Robolectric.buildActivity(AdvActivity.class, next).setup().get();
        // the server's advert image is 360 x 640
        assertEquals(360, ((BitmapDrawable) ((ImageView) advert.findViewById(R.id.iv_adv)).getDrawable()).getBitmap().getWidth());
        // Advancing the main looper by three seconds runs the advert screen's timed move on to
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(advert).getNextStartedActivity().getComponent().getClassName());
    }
}
