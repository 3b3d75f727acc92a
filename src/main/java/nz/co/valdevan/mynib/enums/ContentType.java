/*
 * MIME types for PDF and HTML; toString returns the plain type string, e.g. text/html.
 */
package nz.co.valdevan.mynib.enums;

public enum ContentType {
    APPLICATION_PDF("application/pdf"),
    TEXT_HTML("text/html");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
