package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for Umeng share's ShareAction (not served by any registry). share() records the last
 * share in the shared preferences file "umeng_share" (keys platform, url, title, description),
 * then reports onStart and onResult to the callback on the main thread.
 */
public class ShareAction {

    private static final String PREFS = "umeng_share";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("platform", platform.name())
                .putString("url", web.toUrl())
                .putString("title", web.getTitle())
                .putString("description", web.getDescription())
                .apply();
        final UMShareListener listener = callback;
        final SHARE_MEDIA media = platform;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart(media);
                    listener.onResult(media);
                }
            }
        });
    }
}
