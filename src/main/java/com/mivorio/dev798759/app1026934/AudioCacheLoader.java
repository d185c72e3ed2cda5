package com.mivorio.dev798759.app1026934;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files folder) on its own thread, registers the map it
 * holds with AudioCacheService and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast that
 * carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registered before LOADED goes out, since the service looks the map up by filename.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        broadcast(this, "com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast." + result, intent);
    }

    /** Sends a local broadcast with the extras of the request it answers. */
    static void broadcast(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
