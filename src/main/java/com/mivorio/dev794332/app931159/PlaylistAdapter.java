package com.mivorio.dev794332.app931159;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: one row per track of the playlist, the current track activated.
 * A tap reports the row's position; a long press opens its context menu, with the screen's
 * entries first and then the playback and download entries (groups 11 to 19) that fit the track.
 * Every entry carries the track's position as its item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * position is RecyclerView.NO_POSITION (-1) when the row was tapped while being removed or
     * before a layout pass.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own entries, and also when the position holds no track.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Swaps the playlist and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so activated states and titles follow the new playlist; positions
        // held by open menus no longer apply.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the track's uri instead.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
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
            // getAdapterPosition() may be -1 here, and the listener gets it unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added first, so with the same order 0 they appear above the
            // track entries.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = playlist.getItem(position);
            // The playlist may have no track at this position; the menu then holds only the
            // screen's entries.
            if (item == null) {
                return;
            }
            if (item.isDownloadable()) {
                // The group id names the action and the item id names the track, so the screen's
                // own entries need groups outside 11 to 19.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Remote tracks are streamed, the others played.
            if (item.isRemote()) {
                menu.add(14, position, 0, R.string.audio_context_menu_stream);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
            }
            // The screens pause and stop only the current track.
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // A live stream has no position to clear.
            if (!item.type.isLiveStream()) {
                menu.add(18, position, 0, R.string.audio_context_menu_clear_progress);
            }
            if (item.isDownloadable()) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
