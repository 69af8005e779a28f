package com.quariria.customer.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.garvatec.ble.toolbox.RkBluetoothClient;
import com.garvatec.ble.toolbox.protocol.Rk4103ApiService;
import com.quariria.customer.bean.UserInfo;
import com.quariria.customer.util.Notifications;

import org.xutils.x;

/**
 * The application: one preferences file, the signed-in user's session, the notifications and the
 * Bluetooth client, shared by every screen.
 */
public class App extends Application {

    private static App instance;

    private SharedPreferences preferences;
    /**
     * One editor for the whole app: models only put into it and UserInfo applies in a later call,
     * so both must reach the same object.
     */
    private SharedPreferences.Editor preferencesEditor;
    private UserInfo userSession;
    private Notifications notifications;
    private RkBluetoothClient bluetoothClient;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // The session is rebuilt from what UserInfo saved under these keys.
        userSession = new UserInfo(preferences.getString("user", ""),
                preferences.getString("loginToken", ""), preferences.getString("userId", ""));
        notifications = new Notifications(this);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences.Editor getPreferencesEditor() {
        return preferencesEditor;
    }

    public UserInfo getUserSession() {
        return userSession;
    }

    public Notifications getNotifications() {
        return notifications;
    }

    /**
     * One client for the app, made on first use, so cancelAllTask and disconnect reach the queue
     * and link that its Rk4103 service uses.
     */
    public synchronized RkBluetoothClient getBluetoothClient() {
        if (bluetoothClient == null) {
            bluetoothClient = RkBluetoothClient.create(this);
        }
        return bluetoothClient;
    }

    public Rk4103ApiService getApiService() {
        return getBluetoothClient().getRk4103ApiService();
    }
}
