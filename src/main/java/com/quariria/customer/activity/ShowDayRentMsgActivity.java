/*
 * Displays the day-rent text passed in the "dayPrice" intent extra and closes when the back label
 * or the back key is tapped. Both paths go through onBackPressed, which finishes the screen with a
 * fade instead of the default transition.
 */
package com.quariria.customer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quariria.customer.R;

public class ShowDayRentMsgActivity extends AppCompatActivity {

    private TextView msgText;
    private TextView backText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_day_rent_msg);
        initView();
    }

    private void initView() {
        msgText = findViewById(R.id.tv_msg);
        backText = findViewById(R.id.tv_back);
        // If the extra is missing, null is set and the view shows empty text.
        msgText.setText(getIntent().getStringExtra("dayPrice"));
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
