/*
 * Categories of API failure, from no connection to unknown.
 */
package nz.co.valdevan.mynib.enums;

public enum ApiErrorType {
    NO_CONNECTION,
    UNAUTHORIZED,
    CLIENT_ERROR,
    SERVER_ERROR,
    UNKNOWN
}
