package nz.co.valdevan.mynib.util;

/**
 * Null / empty / blank checks of strings
 */
public class StringUtils {

    /**
     * @return true if the value is null or ""
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * @return true if the value is null or holds only whitespace
     */
    public static boolean isBlank(String value) {
        // trim() strips characters up to U+0020, so " \t\n" is blank but a non-breaking space is
        // not.
        return value == null || value.trim().length() == 0;
    }
}
