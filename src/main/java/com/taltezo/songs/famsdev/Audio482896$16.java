package com.taltezo.songs.famsdev;

final class Audio482896$16
    implements HtmlLoadTask.ResultListener
{
    final Audio482896 audio;
    final AudioItem item;
    
    Audio482896$16(Audio482896 activity,
                       AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override public final void onResult(AudioData audioData) {
       audio.showTrackInfo(item, audioData);
    }

    @Override public final void onError(String s, int i) {
        // Only the result codes -3 and -1 record the name; every other code is ignored.
        if (i != -3 && i != -1) {
            return;
        }
        audio.lastBadHtml = s;
    }
}
