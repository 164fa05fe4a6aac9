/*
 * Converts between java.util.Date and ISO 8601 text through OffsetDateTime. parse turns null or
 * unreadable input into ParseException, and toString always writes UTC.
 */
package es.evsabex.portasigma.client.lib;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads and writes dates as ISO 8601 text, e.g. 2011-03-21T10:15:30Z or
 * 2011-03-21T11:15:30.250+01:00.
 */
public class ISO8601DateParser {

	/**
	 * Text without an offset, such as 2011-03-21T10:15:30, fails, and the java.time error index
	 * becomes the ParseException offset.
	 */
	public static Date parse(String isoDate) throws ParseException {
		if (isoDate == null) {
			throw new ParseException("No date", 0);
		}
		try {
			return Date.from(OffsetDateTime.parse(isoDate.trim()).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}

	public static String toString(Date date) {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
	}

}
