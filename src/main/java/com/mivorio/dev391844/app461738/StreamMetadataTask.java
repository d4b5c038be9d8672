/*
 * Runs the fetch and parse off the main thread and delivers one StreamInfo back. doInBackground
 * records the URL and an error code in fields that onPostExecute later reads, so each instance
 * serves a single execution. Failures never reach the listener as exceptions: they become an error
 * code plus the shared empty StreamInfo.
 */
package com.mivorio.dev391844.app461738;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast-style status page of a live stream, executed with the stream URL. The
 * page at <stream url>/7.html holds one line "current listeners, server status, peak listeners,
 * max listeners, unique listeners, bitrate, song title", usually wrapped in html tags.
 */
class StreamMetadataTask extends InfoTask<String, StreamInfo> {
    /** The status page could not be fetched: no connection, or an HTTP status other than 200. */
    static final int ERROR_FETCH = -1;
    /** The status page was fetched but holds no status line. */
    static final int ERROR_FORMAT = -3;

    /** The page is a few hundred bytes; a server that streams audio instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * Receives the stream's status on the main thread. A failed fetch first reports onError, with
     * the URL the task was executed with and ERROR_FETCH or ERROR_FORMAT, and then onResult with
     * StreamInfo.empty(), so every fetch ends in exactly one onResult.
     */
    interface ResultListener {
        void onResult(StreamInfo info);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    /**
     * 0 means success; set at most once, to ERROR_FETCH or ERROR_FORMAT.
     */
    private int errorCode;

    StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first URL is used; it is kept for the error report.
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_FETCH;
            return StreamInfo.empty();
        }
        StreamInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_FORMAT;
            return StreamInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }

    private static String fetch(String streamUrl) throws IOException {
        String base = streamUrl.endsWith("/") ? streamUrl.substring(0, streamUrl.length() - 1) : streamUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
        try {
            // 15 s each for connecting and for every read, so a silent server can't hold the task
            // forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer other user agents with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder page = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[1024];
                int read;
                // The cap is checked before each read, so the page can run past it by up to one
                // buffer: at most 8191 + 1024 = 9215 chars.
                while (page.length() < MAX_PAGE_CHARS && (read = in.read(buffer)) != -1) {
                    page.append(buffer, 0, read);
                }
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status line of a page, or null when there is none. Example: "<html><body>12,1,40,100,
     * 30,128,Blue Sky, Live</body></html>" gives 12 current, status 1, peak 40, max 100, 30
     * unique, 128 kbit/s and the song "Blue Sky, Live" (the title keeps its commas).
     */
    private static StreamInfo parse(String page) {
        // Tags are removed and the text is split at most 7 ways, so any commas past the sixth stay
        // in the song title; fewer than 7 fields means no status line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6].trim());
    }
}
