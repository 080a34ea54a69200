/*
 * Shows a playlist in a RecyclerView and turns taps and long presses on its rows into callbacks
 * for the screen that owns it. The adapter keeps the Playlist and asks it for each row's track and
 * for the playing index, so setPlaylist must be called whenever the screen gets a new one. The
 * context menu is built in two steps, the screen's listener first and then the adapter's own
 * entries, all keyed by the row position.
 */
package fr.norvivan.sihrg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, from the row layout the screen gives (a title and a
 * description TextView). The playlist's current track is drawn bold on a tinted background. A tap
 * goes to the ItemClickListener; a long press builds the context menu: the screen's own entries
 * first, then the download and playback entries that the screens handle in
 * onContextItemSelected, with the row position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of a tapped row, which can be RecyclerView.NO_POSITION.
     */
    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /**
     * Lets the screen add its own entries to a row's context menu before the adapter appends the
     * playback ones.
     */
    public interface ContextMenuListener {
        void onPlaylistItemCreateContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups, as onContextItemSelected reads them
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Tint behind the current row; translucent so it shows on light and dark themes.
     */
    private static final int CURRENT_ROW_COLOR = 0x40808080;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated as given; a layout without row_title or row_description just leaves that holder
     * field null.
     */
    private final int rowLayoutResId;
    /**
     * May be null, which every reader here treats as an empty playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows the new playlist, or an empty list for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the tracks and the playing index may have changed.
        notifyDataSetChanged();
    }

    /**
     * Null when the position has no track.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row's layout params come from it.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A recycled holder is always fully rewritten, so a missing track clears the texts to null
        // rather than leaving the previous row's values.
        AudioItem item = getItem(position);
        String title = null;
        String description = null;
        if (item != null) {
            // A track without a title shows its url
            title = TextUtils.isEmpty(item.title) ? item.url : item.title;
            description = item.description;
        }
        // Computed once and used for the typeface, the tint and the selected state, so the three
        // always agree.
        boolean current = (playlist != null) && playlist.isPlayingIndex(position);
        if (holder.titleView != null) {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // A track without a description collapses that line instead of leaving an empty gap.
            holder.descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
        // Reset to transparent for other rows, because a holder that showed the current track may
        // be reused for another one.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        holder.itemView.setSelected(current);
    }

    /**
     * Download, download and play, cancel and delete for a downloadable file that is not live;
     * play for every track; restart, which resets the stored position, for every track that is not
     * live; pause and stop for the playlist's current track.
     */
    private void addPlaylistItems(ContextMenu menu, int position) {
        // Looked up again at menu time, so the entries match the playlist as it is now, not as it
        // was when the row was bound.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // For example a playing, downloadable track that is not live gets, in order: download,
        // download and play, cancel, delete, play, pause, stop, restart; a live stream that is not
        // playing gets only play.
        if (item.isDownloadable() && !item.stream.isLive()) {
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (playlist.isPlayingIndex(position)) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (!item.stream.isLive()) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * An inner class so it can reach the adapter's listeners and addPlaylistItems; it registers
     * itself for both clicks and context menus on the whole row.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder; either may be null, which onBindViewHolder checks.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION (-1) while the row is being rebound; the screens ignore it.
            if (clickListener != null) {
                clickListener.onPlaylistItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A long press while the row is being rebound or removed gets no menu at all.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (contextMenuListener != null) {
                contextMenuListener.onPlaylistItemCreateContextMenu(menu, position);
            }
            // Runs after the screen's listener, so the screen's entries come first in the menu.
            addPlaylistItems(menu, position);
        }
    }
}
