package com.taltezo.songs.famsdev;

final class Audio482903_TrackInfoFallback
  implements Runnable
{
  final Audio482903 activity;
  final AudioItem item;

  Audio482903_TrackInfoFallback(Audio482903 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback shows the item's own title and description with empty artist, album and year,
    // and it still opens dialog 2 after removing dialog 3.
    this.activity.removeDialog(3);
    this.activity.infoItem = null;
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
