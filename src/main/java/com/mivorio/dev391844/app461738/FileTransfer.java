/*
 * Streams an HTTP response body into a file after rejecting non-2xx statuses and listed MIME
 * types. It reports the expected size, then the running byte count once per buffer, and stops when
 * the listener asks. Data is written to a part file that is renamed to the target only when the
 * body ends, and the connection is disconnected on every path.
 */
package com.mivorio.dev391844.app461738;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Copies a URL into a file over HTTP, reporting progress to a listener that may cancel. */
public final class FileTransfer {
    public interface TransferListener {
        int getBufferSize();

        /** Returns true to stop the transfer. */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only statuses 200 to 299 pass: 206 / 100 is 2, while 304 / 100 is 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops the parameters and the case, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime);
                }
            }
            // getContentLength gives -1 when the length is unknown, and the listener receives that
            // value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            // The body goes to a part file that becomes toFile only when complete, so a cancelled
            // or failed transfer leaves nothing that looks downloaded.
            File partFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int filled;
                do {
                    // Fills the buffer before reporting, so progress comes once a buffer.
                    filled = 0;
                    int read;
                    // read may return fewer bytes than asked for, so this loops until the buffer
                    // is full or the stream ends.
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    // An empty final pass reports nothing. Returning on cancel skips the existence
                    // check below, and the finally deletes the part file.
                    if (filled > 0 && listener.onProgress(total)) {
                        return;
                    }
                } while (filled == buffer.length);
                complete = true;
            } finally {
                // A failed rename also deletes the part file, so the check below then throws
                // unless toFile already existed.
                if (!complete || !partFile.renameTo(toFile)) {
                    partFile.delete();
                }
            }
            if (!toFile.exists()) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
