/*
 * Configures the Audio587953 playlist screen through its hook methods. The first hooks return this
 * screen's resource ids, row layout, playlist file name and folder path. The rest forward to
 * static members of Audio587949_PlaylistManager, so the base class reaches this screen's manager,
 * current playlist and status without naming that class.
 */
package com.mivorio.dev798759.app1026934;

import android.app.Service;
import android.content.Intent;

/**
 * The playlist screen Audio587949: Audio587953's screen and jobs, with its own title, tracks, row
 * layout, playlist file and folder, and its own playlist manager (whose list is expandable: it
 * holds a podcast feed).
 */
public class Audio587949 extends Audio587953 {

    @Override
    protected int titleRes() { return R.string.Audio587949_activity_title; }

    /**
     * The files, titles, descriptions and types arrays each come from a separate resource, all
     * prefixed Audio587949.
     */
    @Override
    protected int filesRes() { return R.array.Audio587949_track_files; }

    @Override
    protected int titlesRes() { return R.array.Audio587949_track_titles; }

    @Override
    protected int descriptionsRes() { return R.array.Audio587949_track_descriptions; }

    @Override
    protected int typesRes() { return R.array.Audio587949_track_types; }

    @Override
    protected int rowLayoutRes() { return R.layout.audio_list_row_audio587949; }

    /**
     * A bare file name, kept apart from the folder path returned by playlistPath.
     */
    @Override
    protected String playlistFile() { return "Audio587949_playlist.json"; }

    @Override
    protected String playlistPath() { return "Audio587949/playlist_1026934_798759_587949"; }

    @Override
    protected Class<? extends Service> managerClass() { return Audio587949_PlaylistManager.class; }

    @Override
    protected String managerPrefix() { return Audio587949_PlaylistManager.getActionPrefix(); }

    @Override
    protected Playlist managerPlaylist() { return Audio587949_PlaylistManager.getCurrentPlaylist(); }

    /**
     * Writes the manager's static current playlist, so any later managerPlaylist call on this
     * screen returns p.
     */
    @Override
    protected void setManagerPlaylist(Playlist p) { Audio587949_PlaylistManager.setCurrentPlaylist(p); }

    /**
     * The manager builds its own load intent for file; this screen only passes the name through.
     */
    @Override
    protected Intent managerLoadIntent(String file) {
        return Audio587949_PlaylistManager.createLoadIntent(this, file);
    }

    @Override
    protected PlaylistStatus managerStatus() { return Audio587949_PlaylistManager.readStatus(this); }

    @Override
    protected boolean isManagerLoading() { return Audio587949_PlaylistManager.isLoading(this); }

    /**
     * Besides loading and saving, this manager also reports an expanding state, which the base
     * class reads here.
     */
    @Override
    protected boolean isManagerExpanding() { return Audio587949_PlaylistManager.isExpanding(this); }

    @Override
    protected boolean isManagerSaving() { return Audio587949_PlaylistManager.isSaving(this); }
}
