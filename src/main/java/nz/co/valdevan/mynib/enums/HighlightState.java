/*
 * Visual states of a form field, including default unless in error.
 */
package nz.co.valdevan.mynib.enums;

public enum HighlightState {
    DEFAULT,
    FOCUSED,
    ERROR,
    DEFAULT_UNLESS_ERROR
}
