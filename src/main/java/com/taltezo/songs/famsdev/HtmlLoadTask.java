package com.taltezo.songs.famsdev;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast status page ("7.html") of the stream's server.
 * Its body is one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself hold commas).
 */
public class HtmlLoadTask extends InfoTask<String> {
    /** onError code: the page could not be fetched. */
    static final int ERROR_UNREACHABLE = -1;
    /** onError code: the page does not hold the status line. */
    static final int ERROR_MALFORMED = -3;

    /** Called on the UI thread; a failure gives onError, then onResult(null). */
    public interface ResultListener {
        void onResult(AudioData info);

        /**
         * Does nothing unless a listener overrides it.
         */
        default void onError(String url, int code) {
        }
    }

    private final ResultListener listener;
    private String url;

    public HtmlLoadTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first URI is used.
        url = uris[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Same host and port as the stream; a port of -1 keeps the protocol's default.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // A Shoutcast server sends the page to a browser and the audio to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each of connecting and reading gives up after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // The page is short; reading stops there in case the server sends a stream instead.
            char[] buffer = new char[4096];
            int length = 0;
            int n;
            // Stops at end of input or at 4096 chars, whichever comes first.
            while (length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            reader.close();
            page = new String(buffer, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Tags are stripped, and the limit of 7 keeps commas in the title, e.g.
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields, or a non-numeric count, means the page is not a status line.
        if (fields.length < 7) {
            return ERROR_MALFORMED;
        }
        AudioData data = new AudioData();
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.status = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ERROR_MALFORMED;
        }
        data.songTitle = fields[6].trim();
        return data;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof AudioData) {
            listener.onResult((AudioData) result);
        } else {
            // Here the result is one of the error codes. onError always comes before
            // onResult(null).
            listener.onError(url, (Integer) result);
            listener.onResult(null);
        }
    }
}
