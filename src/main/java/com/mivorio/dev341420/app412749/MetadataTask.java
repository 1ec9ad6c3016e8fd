/*
 * Turns a stream URL into a ShoutcastInfo on a worker thread. doInBackground builds the
 * status-page URL on the stream's host and port, reads a bounded amount of it, strips the tags and
 * parses the seven comma-separated fields. The failure code is kept in errorCode and the URL in
 * url, so that onPostExecute can report both on the main thread.
 */
package com.mivorio.dev341420.app412749;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's own host for its status line, http://host:port/7.html, which reads
 * "current,status,peak,max,unique,bitrate,song title" inside a little HTML.
 * Error codes given to onError: 0 no request made (no http or https URL), -1 the host has no
 * status page, -2 network failure, -3 the answer is no status line.
 */
final class MetadataTask extends InfoLoader<String, ShoutcastInfo> {

    interface ResultListener {

        /**
         * null when the status could not be read.
         */
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_BYTES = 16384;

    private final ResultListener listener;
    private String url;
    private int errorCode;

    MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                errorCode = 0;
                return null;
            }
            // getPort is -1 when the stream URL has no port, and the URL constructor then uses the
            // protocol's default port; the stream's path and query are dropped.
            statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            // also a null url
            errorCode = 0;
            return null;
        }
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // A Shoutcast host streams audio to anything but a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The cap is checked before each read, so the body can pass MAX_BYTES by most of a
                // buffer: 16383 bytes plus one 4096-byte read gives at most 20479.
                while (bytes.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
        // The limit of 7 keeps commas inside the song title, so "5,1,9,100,4,128,Song, Live" gives
        // the title "Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString());
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure the listener gets onError first and then onShoutcastInfo with null, so both
        // callbacks run for one failed request.
        if (info == null) {
            listener.onError(url, errorCode);
        }
        listener.onShoutcastInfo(info);
    }
}
