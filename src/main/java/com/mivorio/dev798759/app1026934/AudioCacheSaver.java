package com.mivorio.dev798759.app1026934;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, on its own thread, and answers with a SAVED or ERROR broadcast carrying FILENAME. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.broadcast(this, "com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Puts a service started with startForegroundService in the foreground, as Android 8 and later
     * demand within seconds. The "audio_cache" channel is made by AudioCacheService, which starts
     * these services.
     */
    static void startInForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }
}
