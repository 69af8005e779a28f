/*
 * Turns each received broadcast into an empty MSG_USER_UPDATED message on the Handler given to the
 * constructor, after logging the intent's msg extra.
 */
package com.quariria.customer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quariria.customer.util.LogUtil;

public class UserBroadcastReceiver extends BroadcastReceiver {

    private Handler handler;
    private final static int MSG_USER_UPDATED = 0x03;
    public UserBroadcastReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log("用户广播", intent.getStringExtra("msg"));
        // The handler must be non-null, since every received intent reaches this call.
        handler.sendEmptyMessage(MSG_USER_UPDATED);
    }
}
