/*
 * Whether a document has been uploaded: not yet, or successfully.
 */
package nz.co.valdevan.mynib.enums;

public enum DocumentUploadStatus {
    NOT_UPLOADED,
    UPLOAD_SUCCESSFUL
}
