package com.mivorio.dev798759.app1026934;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description, the current track marked
 * (activated). A tap goes to the ItemClickListener; a long press lets the ContextMenuCreator fill
 * the context menu and then adds the cache and player entries that the screen's
 * onContextItemSelected handles, each with the row's position as its item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups, as the screens' onContextItemSelected reads them.
    private static final int MENU_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_MARK_PLAYED = 18;
    private static final int MENU_CLEAR = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutId;
    private Playlist playlist;

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            menuCreator.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(MENU_PLAY_AFTER_DOWNLOAD, position, 0, R.string.menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.menu_download);
                menu.add(MENU_STOP_DOWNLOAD, position, 0, R.string.menu_stop_download);
                menu.add(MENU_CLEAR, position, 0, R.string.menu_clear);
            }
            menu.add(MENU_PLAY_ITEM, position, 0, R.string.menu_play);
            // Pause and stop act on the current track only.
            if (playlist.isCurrentIndex(position)) {
                menu.add(MENU_PAUSE_ITEM, position, 0, R.string.menu_pause);
                menu.add(MENU_STOP_ITEM, position, 0, R.string.menu_stop);
            }
            menu.add(MENU_MARK_PLAYED, position, 0, R.string.menu_mark_played);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
