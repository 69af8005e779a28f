/*
 * Reads the advert's file name from the "adv" preference, decodes that file from the app's
 * external "image" directory and starts a countdown whose ticks relabel the skip text. Whichever
 * comes first, the countdown's end or a tap on the skip text, calls goOn. goOn picks the next
 * screen from the session's login state and then closes this screen.
 */
package com.quariria.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quariria.customer.R;
import com.quariria.customer.config.App;
import com.quariria.customer.util.BitmapUtil;
import com.quariria.customer.util.FileUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Splash advert: shows the cached image that the "adv" preference names for three seconds, or until
 * skipped, then goes on as WelcomeActivity does.
 */
@ContentView(R.layout.activity_adv)
public class AdvActivity extends BaseActivity {

    @ViewInject(R.id.iv_adv)
    private ImageView advImage;
    @ViewInject(R.id.tv_skip)
    private TextView skipText;

    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String advPath = FileUtil.getExternalDirectory(this, "image") + "/" + preferences.getString("adv", "");
        advImage.setImageBitmap(BitmapUtil.decodeFile(advPath));
        timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label rounds the remaining seconds up: with 2500 ms left it shows 2500 /
                // 1000 + 1 = 3.
                skipText.setText("跳过 " + (millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                goOn();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onFinish from calling goOn after the screen is destroyed.
        timer.cancel();
    }

    @Event(R.id.tv_skip)
    private void onClick(View view) {
        // The timer is cancelled first so that its onFinish cannot call goOn a second time.
        timer.cancel();
        goOn();
    }

    private void goOn() {
        if (App.getInstance().getUserSession().isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            // Without a logged-in user, every stored preference is wiped through the app-wide
            // editor before isGuide is written.
            editor.clear();
            editor.putBoolean("isGuide", false);
            editor.apply();
            startActivity(new Intent(this, LoginActivity.class));
        }
        // finish takes the advert off the back stack, so back does not return to it.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
