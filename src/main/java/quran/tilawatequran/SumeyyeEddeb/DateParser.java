package quran.tilawatequran.SumeyyeEddeb;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates found in RSS feeds: RFC 822 dates with or without the day name, with zone
 * names or offsets, and a few common variants (no seconds, no zone, ISO 8601).
 */
public final class DateParser {
    /**
     * Parses a feed date.
     *
     * @param text the date as written in the feed, for example "Tue, 05 Mar 2024 10:30:00 GMT".
     * @return the date, or {@code null} when the text is not a date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }

        // Drop the day name, turn the zones "Z" and "UT" into ones SimpleDateFormat reads, and
        // remove the colon of an offset such as +01:00.
        String normalized = text.trim()
                .replaceFirst("^[A-Za-z]+,?\\s+", "")
                .replaceFirst("(\\d)Z$", "$1+0000")
                .replaceFirst("\\s(UT|Z)$", " GMT")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");

        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Used only by the patterns without a zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(normalized, position);

            if ((date != null) && (position.getIndex() == normalized.length())) {
                return date;
            }
        }

        return null;
    }

    private DateParser() {
    }

    /**
     * The accepted forms, tried in order. "yy" reads both two-digit and four-digit years.
     */
    private static final String[] PATTERNS = {
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm Z",
            "d MMM yy HH:mm:ss",
            "d MMM yy",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd"
    };
}
