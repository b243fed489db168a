/*
 * Shows the track-info dialog for an Audio482896 track without any tags. Title and description
 * come from the item, and artist, album, year and shoutcast are emptied. The pending item and task
 * are cleared first, then the dialog opens scrolled to the top.
 */
package com.taltezo.songs.famsdev;

final class Audio482896_TrackInfoFallback implements Runnable {
    final Audio482896 activity;
    final AudioItem item;
    
    Audio482896_TrackInfoFallback(Audio482896 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio482896.DIALOG_GETTING_TRACK_INFO);
        activity.gettingTrackItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio482896.DIALOG_SHOW_TRACK_INFO);
    }
}
