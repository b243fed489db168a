package com.taltezo.songs.famsdev;

/**
 * Shows track info from the item's own fields when no tags are read.
 */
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
    // and it still opens the track-info dialog after removing the progress dialog.
    this.activity.removeDialog(Audio482903.DIALOG_GETTING_TRACK_INFO);
    // infoItem and infoTask are cleared before the dialog opens.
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
    this.activity.showDialog(Audio482903.DIALOG_SHOW_TRACK_INFO);
  }
}
