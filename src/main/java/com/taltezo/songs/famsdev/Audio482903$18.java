package com.taltezo.songs.famsdev;

final class Audio482903$18
  implements Runnable
{
  final Audio482903 this$0;
  final AudioItem val$a;

  Audio482903$18(Audio482903 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    // This fallback shows the item's own title and description with empty artist, album and year,
    // and it still opens dialog 2 after removing dialog 3.
    this.this$0.removeDialog(3);
    this.this$0.infoItem = null;
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
