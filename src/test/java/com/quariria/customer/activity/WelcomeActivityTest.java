/*
 * Checks WelcomeActivity's start-up. On a fresh install it starts GTPushService, passes a push
 * message on to GTPushIntentService, opens GuideActivity and stores isGuide as false. With no
 * network it shows a dialog and finishes without opening any screen.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.igexin.sdk.PushManager;
import com.quariria.customer.config.App;
import com.quariria.customer.service.GTPushIntentService;
import com.quariria.customer.service.GTPushService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void freshInstallRegistersPushOpensTheGuideAndSkipsItLater() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(GTPushService.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
        // getNextStartedService takes started services in order, so this check relies on
        // GTPushService having been taken from the queue just before.
        PushManager.getInstance().sendMessage(welcome, "{}".getBytes());
        assertEquals(GTPushIntentService.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        // isGuide is read with a default of true, so the assertion passes only if false was
        // actually stored.
        assertFalse(App.getInstance().getPreferences().getBoolean("isGuide", true));
    }

    @Test
    public void withoutNetworkItWarnsAndCloses() {
        // A null active network makes the device look offline before the activity is created.
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请打开网络", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click posted to the main looper before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
