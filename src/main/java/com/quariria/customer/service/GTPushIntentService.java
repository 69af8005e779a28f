package com.quariria.customer.service;

import android.content.Context;
import android.os.Message;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.quariria.customer.push.PushHandler;
import com.quariria.customer.util.LogUtil;

/**
 * Receives Getui's pass-through messages and hands each payload, as text, to PushHandler on the
 * main thread (message what 0).
 */
public class GTPushIntentService extends GTIntentService {

    private PushHandler pushHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so the handler is bound to the main looper.
        pushHandler = new PushHandler();
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        if (payload == null) {
            LogUtil.log("个推", "透传数据为空");
            return;
        }
        Message message = pushHandler.obtainMessage(0, new String(payload));
        pushHandler.sendMessage(message);
    }
}
