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
       Audio482896.access$3300(audio, item, audioData);
    }

    @Override public final void onFilenameChanged(String s, int i) {
        // Only the result codes -3 and -1 record the name; every other code is ignored.
        if (i != -3 && i != -1) {
            return;
        }
        audio.lastBadHtml = s;
    }
}
