/*
 * Background service that switches the shared PokemonAlert on or off from the notification_enabled
 * preference, which defaults to on. While on, it returns START_STICKY so the system restarts it if
 * killed; while off, it stops itself.
 */
package com.rennevex.pokealarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the pokemon alerts running in the background while notification_enabled is on.
 */
public class PokeAlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PokemonHelper.getSharedPreferences(this).getBoolean(Constants.PREF_NOTIFICATION_ENABLED, true)) {
            PokemonAlert.getInstance(this).enableAlert();
            return START_STICKY;
        }
        PokemonAlert.getInstance(this).disableAlert();
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
