/*
 * Opens the track-info dialog for an Audio482907 track that has no tags. The item supplies the
 * title and description, and artist, album, year and shoutcast become empty strings.
 * pendingTrackItem and pendingTask are cleared first, and the scroll is reset to the top.
 */
package com.taltezo.songs.famsdev;

final class Audio482907_TrackInfoFallback
  implements Runnable
{
  final Audio482907 activity;
  final AudioItem item;

  Audio482907_TrackInfoFallback(Audio482907 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio482907.DIALOG_GETTING_TRACK_INFO);
    this.activity.pendingTrackItem = null;
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio482907.DIALOG_SHOW_TRACK_INFO);
  }
}
