package com.taltezo.songs.famsdev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list, one per track of its playlist, the current track marked
 * (activated). A row's click goes to OnItemClickListener. A row's context menu gets the screen's
 * entries from OnItemLongClickListener, then the playback and download entries that apply to the
 * track; each entry's group is its action and its item id the track index, as the screens'
 * onContextItemSelected reads them.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onTrackSelected(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ContextMenu menu, int position);
    }

    /** The cache file every audio screen selects in AudioCacheService; its map holds the tracks' cache state. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the list is being laid
                // out, and the listener then gets -1.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's entries come first. With position -1, getItem gives null and no
                // track entries are added.
                longClickListener.onItemLongClick(menu, position);
                addTrackActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is non-null here, since getItemCount gives 0 without one.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE so a row without a description takes no space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Only re-read on bind, so a change of current track needs a notify to move the mark.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Groups 14/15 play (15 resumes the paused current track), 16 pause, 17 stop, 18 rewind (the
     * current track, or another one with a saved position); for a downloadable track 11 download
     * and play, 12 download, 13 cancel while queued or downloading, 19 delete the cached file.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;
        // Only the current track uses the play state; every other track counts as stopped.
        AudioService.PlayState state = playlist.isCurrentIndex(position) ? playlist.playbackState
                : AudioService.PlayState.Stopped;
        boolean active = state != AudioService.PlayState.Stopped;
        // Paused gets resume instead of play, Stopped gets play, and Playing gets neither.
        if (state == AudioService.PlayState.Paused)
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else if (!active)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (state == AudioService.PlayState.Playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (active)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        CacheItem cacheItem = cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
        // Rewind also applies to a stopped track the cache shows partly played.
        if (active || cacheItem.progress > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        // Non-downloadable tracks and live streams get no download entries.
        if (!item.isDownloadable() || item.type.isLiveStream())
            return;
        // A downloaded track can only be deleted, and a queued or downloading one only cancelled.
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
