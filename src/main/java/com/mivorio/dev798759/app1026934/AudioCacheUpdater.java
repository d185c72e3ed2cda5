package com.mivorio.dev798759.app1026934;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService holds (action
 * SET_DOWNLOADED): reads AUDIO_CACHE_FILENAME, marks KEY downloaded and pinned with its file PATH,
 * writes it back, and answers with a SAVED or ERROR broadcast carrying the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = getFileStreamPath(intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.AUDIO_CACHE_FILENAME"));
        String key = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.load(file);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(null);
            }
            map.setPinned(key, true);
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.PATH"));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheLoader.broadcast(this, "com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast." + result, intent);
    }
}
