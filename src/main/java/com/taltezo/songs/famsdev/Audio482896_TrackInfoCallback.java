/*
 * Completes a track-info request on Audio482896. It fills the activity's trackInfo fields from the
 * tags that were read, clears the request that was in flight and opens the track-info dialog.
 */
package com.taltezo.songs.famsdev;

final class Audio482896_TrackInfoCallback implements InfoCallback {
    final Audio482896 activity;
    final AudioItem item;
    
    Audio482896_TrackInfoCallback(Audio482896 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The progress dialog is taken down before the track-info dialog is shown with the
        // gathered fields.
        activity.removeDialog(Audio482896.DIALOG_GETTING_TRACK_INFO);
        // Clearing gettingTrackItem and infoTask marks that no request is in flight any more.
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        
        // Null tags mean reading failed; empty strings then replace any values left from a
        // previous track.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } 
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        // The shoutcast field is always emptied here, because only file tags are available on this
        // path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top for each new track.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(Audio482896.DIALOG_SHOW_TRACK_INFO);
    }
}
