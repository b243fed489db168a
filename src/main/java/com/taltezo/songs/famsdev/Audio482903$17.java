package com.taltezo.songs.famsdev;

final class Audio482903$17
  implements InfoCallback
{
  final Audio482903 this$0;
  final AudioItem val$a;

  Audio482903$17(Audio482903 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoItem = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    // With no info the artist, album and year fields are set to empty strings rather than null, so
    // no stale values from a previous track remain.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here, since the info is about a stored item and not a
    // stream.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.infoTask = null;
    this.this$0.showDialog(2);
  }
}
