package nz.co.valdevan.mynib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses and formats dates (the display pattern of the treatment date field, and the API pattern)
 */
public class DateParser {

    /**
     * Pattern of the dates shown on screen (shared with AppUtils.formatDate)
     */
    static final String DISPLAY_DATE_PATTERN = "dd/MM/yyyy";

    /**
     * Pattern of the dates sent to the API
     */
    static final String API_DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Parses a date shown on screen
     *
     * @param text date text in the display pattern
     * @return the date, or null if it can't be parsed
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // A new format is made on each call because SimpleDateFormat keeps mutable state.
        // Locale.US keeps the digits and pattern independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.US);
        // With strict parsing, day 31 of month 02 is rejected instead of rolling over into the
        // next month.
        format.setLenient(false);
        try {
            // parse(String) reads from the start of the text and does not require the whole text
            // to match the pattern.
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses a date shown on screen, with a fallback
     *
     * @param text     date text in the display pattern
     * @param fallback returned when the text can't be parsed
     * @return the date, the fallback, or the current date when both are missing
     */
    public static Date parseDateOrDefault(String text, Date fallback) {
        Date date = parseDate(text);
        if (date == null) {
            // Text that can't be parsed falls back to the given date, and a null fallback falls
            // back to now.
            date = fallback != null ? fallback : new Date();
        }
        return date;
    }

    /**
     * Formats a date with the given pattern
     *
     * @param date    the date
     * @param pattern SimpleDateFormat pattern; null for the API pattern (yyyy-MM-dd)
     * @return the formatted date, or null for a null date
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A null pattern gives the API form, e.g. a 5 March date becomes "yyyy-MM-dd" with 03 and
        // 05.
        return new SimpleDateFormat(pattern != null ? pattern : API_DATE_PATTERN, Locale.US).format(date);
    }
}
