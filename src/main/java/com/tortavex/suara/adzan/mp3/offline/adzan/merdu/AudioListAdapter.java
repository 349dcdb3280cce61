/*
 * Binds each playlist track to a row: text comes from the AudioItem, the icon from the Playlist's
 * current index and playback state and from the shared download cache held by AudioCacheService.
 * Taps and context menus are passed to the two listeners by adapter position, and the adapter
 * appends the download entries after the listener's own menu items.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.CacheItem.CacheState;

/**
 * One row per playlist track in the screen's row layout (ids title, description, status). The
 * status icon shows the current track's playback state, else whether the track is downloading or
 * cached. A tap reports onTrackClick; the row's context menu is built by the listener, followed by
 * the download entries (groups 11, 12, 13 and 19, item id = index) of a downloadable track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then returns 0, so onBindViewHolder never runs without a playlist.
     */
    private Playlist playlist;

    /**
     * The context is not kept; inflation uses the parent's context.
     */
    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackLongClickListener menuListener, Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the selection and status icons are refreshed as well as the text.
        notifyDataSetChanged();
    }

    /**
     * The track at index, or null.
     */
    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Safe to use playlist without a null check because a non-zero item count implies it is
        // set.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);

        CacheItem cacheItem = cacheItem(item);
        // Zero means no icon, since setImageResource(0) clears the image.
        int icon = 0;
        // The checks run in order: a paused current track shows pause, a preparing or playing
        // current track shows play, and only then does the cache state decide. For example, a
        // current track that is Stopped but pinned shows the download-done icon.
        if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            icon = android.R.drawable.ic_media_pause;
        } else if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            icon = android.R.drawable.ic_media_play;
        } else if (cacheItem.status == CacheState.QUEUED || cacheItem.status == CacheState.DOWNLOADING) {
            icon = android.R.drawable.stat_sys_download;
        } else if (cacheItem.pinned) {
            icon = android.R.drawable.stat_sys_download_done;
        }
        holder.status.setImageResource(icon);
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        // When AudioCacheService holds no map for the shared file, the empty placeholder stands in
        // for the lookup.
        return (cache != null) ? cache.getItem(item.url) : CacheItem.empty();
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            status = (ImageView) view.findViewById(R.id.status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so rows moved since binding still report their
            // current index.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The listener adds its items first, so the download entries always follow them.
            menuListener.onCreateTrackContextMenu(menu, index);

            AudioItem item = getItem(index);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                CacheItem cacheItem = cacheItem(item);
                // Queued or downloading offers only cancel; otherwise an unpinned track offers
                // download-and-play and download. The item id carries the index so the menu
                // handler can find the track.
                if (cacheItem.status == CacheState.QUEUED || cacheItem.status == CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cacheItem.pinned) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // This is checked apart from the branch above, so a pinned track that is queued
                // again shows both cancel and delete.
                if (cacheItem.pinned) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }
}
