package com.taltezo.songs.famsdev;

final class Audio482896$17 implements InfoCallback {
    final Audio482896 audio;
    final AudioItem item;
    
    Audio482896$17(Audio482896 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is taken down before dialog 2 is shown with the gathered fields.
        audio.removeDialog(3);
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        
        // With no track info the artist, album and year become empty strings rather than stale
        // values from an earlier track.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } 
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown, so the dialog sees it already set.
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }
}
