/*
 * Completes a track-info request on Audio482903. It copies the read tags, or empty strings when
 * there are none, into the activity's trackInfo fields, resets infoItem and infoTask, and opens
 * the track-info dialog.
 */
package com.taltezo.songs.famsdev;

final class Audio482903_TrackInfoCallback
  implements InfoCallback
{
  final Audio482903 activity;
  final AudioItem item;

  Audio482903_TrackInfoCallback(Audio482903 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(Audio482903.DIALOG_GETTING_TRACK_INFO);
    // With infoItem and infoTask (below) both null, the activity has no request pending.
    this.activity.infoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null TrackInfo means the tags could not be read.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast text is always cleared on this path, which carries file tags only.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.infoTask = null;
    this.activity.showDialog(Audio482903.DIALOG_SHOW_TRACK_INFO);
  }
}
