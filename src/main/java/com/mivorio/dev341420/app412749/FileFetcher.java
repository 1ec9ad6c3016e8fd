/*
 * Downloads one URL into dst in three steps: the loop follows redirects by hand, the content type
 * is checked against a blocklist, and the body is copied in chunks sized by the listener. The
 * listener is told the total when it is known and is asked after every chunk whether to stop.
 * Errors surface as IOException, and the outer finally always disconnects.
 */
package com.mivorio.dev341420.app412749;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP(S), reporting progress to a listener that can stop it.
 */
public final class FileFetcher {

    public interface ProgressListener {
        /**
         * The size of the read buffer: onProgress is called after each read, which returns what
         * has arrived, up to this many bytes.
         */
        int getBufferSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    /**
     * Follows up to 5 redirects, also between http and https. A stop asked for by the listener
     * returns normally. A partial file is deleted on a stop or an error.
     */
    public static void fetch(String src, File dst, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        URL url = new URL(src);
        try {
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                // The loop handles redirects itself, so every hop, including one that changes
                // scheme, gets the same timeouts and Accept header.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx with no Location, or a sixth redirect, falls through to the status check
                // below and throws, since it is not 2xx.
                if (code >= 300 && code < 400 && location != null && redirects < 5) {
                    url = new URL(url, location);
                    connection.disconnect();
                    continue;
                }
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                break;
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int p = contentType.indexOf(';');
                // Parameters after ';' are dropped and the case is folded, so "Text/HTML;
                // charset=utf-8" is checked as "text/html"; the collection must therefore hold
                // lower-case types.
                String type = (p >= 0 ? contentType.substring(0, p) : contentType).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type: " + type);
            }
            int length = connection.getContentLength();
            if (length >= 0)
                listener.setTotalBytes(length);

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long total = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    stopped = listener.onProgress(total);
                }
                // This extra call gives the listener the final total even when the body was empty;
                // returning true here still deletes the finished file.
                if (!stopped)
                    stopped = listener.onProgress(total);
            } catch (IOException e) {
                // The stream is closed before the delete so the file is no longer open; the
                // finally closes it again, which FileOutputStream allows.
                out.close();
                dst.delete();
                throw e;
            } finally {
                in.close();
                out.close();
            }
            if (stopped)
                dst.delete();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
