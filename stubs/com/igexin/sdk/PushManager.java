package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Getui's PushManager (not served by any registry). No push server is reached: the
 * client id is made once per install and kept, with the tags last set, in the shared preferences
 * file "getui" (keys clientid, tags, tagSn). A message is handed over by sendMessage, which this
 * stand-in adds so a person or a test can push one: it starts the intent service given to
 * registerPushIntentService with the payload.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();
    private static final String PREFS = "getui";

    private Class<?> userServiceClass;
    private Class<?> intentServiceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Remembers and starts the app's push service, which hosts the push connection.
     */
    public void initialize(Context context, Class<?> userServiceClass) {
        this.userServiceClass = userServiceClass;
        context.startService(new Intent(context, userServiceClass));
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        this.intentServiceClass = intentServiceClass;
    }

    public String getClientid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String clientId = preferences.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientid", clientId).apply();
        }
        return clientId;
    }

    /**
     * Records the tag names for this client; 0 means they were set.
     */
    public int setTag(Context context, Tag[] tags, String sn) {
        Set<String> names = new HashSet<>();
        for (Tag tag : tags) {
            names.add(tag.name);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("tags", names)
                .putString("tagSn", sn)
                .apply();
        return 0;
    }

    /**
     * Hands a pass-through message to the registered intent service.
     */
    public void sendMessage(Context context, byte[] payload) {
        context.startService(new Intent(context, intentServiceClass)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, payload));
    }
}
