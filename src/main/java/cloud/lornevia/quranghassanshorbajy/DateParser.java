package cloud.lornevia.quranghassanshorbajy;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publish dates found in podcast feeds: RFC 822 dates as RSS writes them in
 * {@code pubDate} (with or without the day name, the time or its seconds), and ISO 8601 dates.
 */
public class DateParser {
	private static final String[] PATTERNS = {
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss zzz",
		"d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm zzz",
		"d MMM yyyy",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	/**
	 * @param text A date as a feed gives it; may be null.
	 * @return The date, or {@code null} when the text is null or matches no known form.
	 */
	public static Date parse(final String text) {
		if (text == null) {
			return null;
		}
		// The day name is left out: feeds often give one that does not fit the date.
		final String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
		for (final String pattern : PATTERNS) {
			final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			final ParsePosition position = new ParsePosition(0);
			final Date date = format.parse(trimmed, position);
			// The whole text must be used, so "1 Jan 2020 10:00" is not read as just the day.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
