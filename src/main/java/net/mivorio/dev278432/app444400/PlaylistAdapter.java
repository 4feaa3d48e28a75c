/*
 * RecyclerView adapter that draws each track of the current Playlist and marks the playing row. It
 * passes taps and context-menu requests to the screen's two listeners. Each row's ViewHolder
 * reports its adapter position. For tracks where isDownloadable() is true, it adds three menu
 * entries whose group identifies the action and whose item id is the row position. Changing the
 * playlist through setPlaylist redraws every row.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A station's track list: one row per playlist item with its title and description, the current
 * track marked with the play or pause sign of the playlist's playback state. Taps and long presses
 * go to the screen; a remote file's context menu also gets the download entries, which the screen
 * handles by their group.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The screens' context-menu groups for download and play, download, and delete the download.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids must match the ones the screen checks in its context-item handler.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * RecyclerView rows give no ContextMenuInfo, so the row's position comes along.
     */
    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Null when position is outside the playlist.
     */
    public AudioItem getItem(int position) {
        // Guards against -1 and stale positions as well as a null playlist.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, because the old and new playlists may have nothing in common.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount(), so the playlist is set and the index is
        // valid here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is hidden and takes up no room.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        AudioService.PlaybackState state = playlist.playbackState;
        // Only the current row of a playing or paused playlist gets a sign. A Stopped or null
        // state hides it on every row.
        if (playlist.isCurrentIndex(position) && state != null && state != AudioService.PlaybackState.Stopped) {
            holder.indicator.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the sign's space, so titles line up across rows.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            indicator = (ImageView) row.findViewById(R.id.audio_row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed. The listener receives it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Passed as the item id of each added entry, so the screen reads the track position
            // from MenuItem.getItemId().
            int position = getAdapterPosition();
            // The screen's own entries are added first. The download entries are then appended
            // after them.
            menuListener.onCreateTrackMenu(menu, position);
            AudioItem item = getItem(position);
            // A NO_POSITION row gives a null item, so no download entries are added for it.
            if (item != null && item.isDownloadable()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
