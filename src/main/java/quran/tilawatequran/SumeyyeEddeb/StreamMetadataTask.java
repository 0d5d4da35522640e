package quran.tilawatequran.SumeyyeEddeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast (v1) live stream from the server's status page
 * {@code http://host:port/7.html}.
 * <p>
 * The page body is one line {@code CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE} inside html and body tags. A missing or unreadable page
 * gives {@link StreamInfo#empty()}.
 * </p>
 */
public class StreamMetadataTask extends InfoTask<String> {
    /**
     * @param callback receives the status once it has been read.
     */
    public StreamMetadataTask(InfoTask.Callback callback) {
        super(callback);
    }

    /**
     * Fetches and parses the status page of the server of the stream.
     *
     * @param urls the URL of the live stream; only the first one is read.
     * @return the status of the stream, or {@link StreamInfo#empty()}.
     */
    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), STATUS_PAGE);

            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends the status page only to browsers; any other client
            // gets the audio stream itself.
            connection.setRequestProperty("User-Agent", USER_AGENT);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while (!this.isCancelled() && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();

            return parseStatusPage(body.toString("UTF-8"));
        }
        catch (IOException e) {
            return StreamInfo.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the body of a SHOUTcast v1 status page. The song title is everything after the
     * sixth comma, so it may itself contain commas.
     *
     * @param html the page, such as {@code <html><body>3,1,10,100,2,128,Artist - Song</body></html>}.
     * @return the status it holds, or {@link StreamInfo#empty()} when it is not such a page.
     */
    public static StreamInfo parseStatusPage(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return StreamInfo.empty();
        }

        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()),
                                  Integer.parseInt(fields[1].trim()),
                                  Integer.parseInt(fields[2].trim()),
                                  Integer.parseInt(fields[3].trim()),
                                  Integer.parseInt(fields[4].trim()),
                                  Integer.parseInt(fields[5].trim()),
                                  fields[6]);
        }
        catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    private static final String STATUS_PAGE = "/7.html";
    private static final String USER_AGENT = "Mozilla/5.0";
    private static final int TIMEOUT_MILLIS = 15000;
}
