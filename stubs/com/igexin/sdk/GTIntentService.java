package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for Getui's GTIntentService (not served by any registry): the base of the app's
 * service that receives pass-through messages. Each start from PushManager.sendMessage carries
 * one payload, handed to onReceiveMessageData on the service's worker thread.
 */
public abstract class GTIntentService extends IntentService {

    static final String EXTRA_PAYLOAD = "payload";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra(EXTRA_PAYLOAD)));
    }

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);
}
