/*
 * Receives the result of loading a stream's status page for one Audio482896 track. Status data
 * goes to the activity's showTrackInfo together with the track given at construction, and some
 * load errors record the page URL.
 */
package com.taltezo.songs.famsdev;

final class Audio482896_StreamInfoListener
    implements HtmlLoadTask.ResultListener
{
    final Audio482896 activity;
    final AudioItem item;
    
    Audio482896_StreamInfoListener(Audio482896 activity,
                       AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    /**
     * The item captured at construction is passed on, so the data is paired with the track the
     * request was made for.
     */
    @Override public final void onResult(AudioData audioData) {
       activity.showTrackInfo(item, audioData);
    }

    @Override public final void onError(String url, int code) {
        // Only a malformed or unreachable page records the URL; every other code is ignored.
        if (code != HtmlLoadTask.ERROR_MALFORMED && code != HtmlLoadTask.ERROR_UNREACHABLE) {
            return;
        }
        activity.lastBadHtml = url;
    }
}
