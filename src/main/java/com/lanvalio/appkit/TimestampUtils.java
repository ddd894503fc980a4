/*
 * Formats and parses timestamps through one lazily created shared instance, so callers must go
 * through getInstance(). timestampFromIso8601 turns text into epoch milliseconds using a swappable
 * pattern, and getTimestampAsText renders epoch milliseconds as a relative label for today,
 * yesterday or the current Monday-based week, falling back to a medium date with short time.
 */
package com.lanvalio.appkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class TimestampUtils {
    private static final String defaultFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final DateFormat mDateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
    );

    /**
     * Static, so every instance shares it and setDefaultFormat changes parsing everywhere.
     */
    private static DateFormat mSimpleDateFormat = new SimpleDateFormat(defaultFormat,
            Locale.US);

    private static TimestampUtils instance = null;

    /**
     * The UTC zone is set only here, on the formatter that exists when the first instance is
     * built.
     */
    private TimestampUtils() {
        mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public synchronized static TimestampUtils getInstance() {
        if (instance == null) {
            instance = new TimestampUtils();
        }

        return instance;
    }

    /**
     * The ParseException from text that does not match the current pattern reaches the caller.
     */
    public long timestampFromIso8601(String iso8601) throws ParseException {
        return mSimpleDateFormat.parse(iso8601).getTime();
    }

    public void setDefaultFormat(String format) {
        if (format == null || format.isEmpty()) {
            return;
        }
        mSimpleDateFormat = new SimpleDateFormat(format, Locale.US);
    }

    public String getTimestampAsText(long timestamp) {
        DateTime date = new DateTime(timestamp);

        LocalDate day = date.toLocalDate();
        // Joda numbers Monday 1 to Sunday 7, so this is days since Monday: Wednesday gives 3 - 1 =
        // 2, and stepping back two days reaches that week's Monday.
        int dayInWeek = date.getDayOfWeek() == DateTimeConstants.MONDAY ? 0 : date.getDayOfWeek() - 1;
        LocalDate firstDayInWeek = day.minusDays(dayInWeek);


        DateTime today = DateTime.now();
        LocalDate currentDay = today.toLocalDate();
        dayInWeek = today.getDayOfWeek() == DateTimeConstants.MONDAY ? 0 : today.getDayOfWeek() - 1;
        LocalDate firstDayInCurrentWeek = currentDay.minusDays(dayInWeek);

        LocalDate yesterday = currentDay.minusDays(1);

        // The order of checks matters: on a Monday, yesterday falls in the previous week and is
        // still labelled "yesterday" because that test comes before the week test.
        if (day.equals(currentDay)) {
            return String.format("today %s", DateTimeFormat.shortTime().print(date));
        } else if (day.equals(yesterday)) {
            return String.format("yesterday %s", DateTimeFormat.shortTime().print(date));
        } else if (firstDayInWeek.equals(firstDayInCurrentWeek)) {
            return String.format("%s %s", date.dayOfWeek().getAsText(), DateTimeFormat.shortTime().print(date));
        } else {
            return mDateFormat.format(date.toDate());
        }
    }
}
