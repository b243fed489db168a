package com.taltezo.songs.famsdev;

final class Audio482896$18 implements Runnable {
    final Audio482896 audio;
    final AudioItem item;
    
    Audio482896$18(Audio482896 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback used when no track info is fetched: only the title and description are filled,
        // and the other fields are cleared.
        audio.removeDialog(3);
        audio.gettingTrackItem = null;
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
