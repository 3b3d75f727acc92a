/*
 * Describes a file the member attaches to a claim: file name, local path or URI, size, PDF flag
 * and upload status. Documents are identified by filename alone through equals and hashCode. Claim
 * relies on this to find the document whose upload status changes.
 */
package nz.co.valdevan.mynib.data.model;

import java.io.Serializable;
import java.util.Objects;

import nz.co.valdevan.mynib.enums.DocumentUploadStatus;

public class ClaimDocument implements Serializable {

  private DocumentUploadStatus claimDocumentStatus;
  private String clientReference;
  private boolean isPDF;
  private String filename;
  private long fileSizeInBytes;
  private String photoPath;
  private String uriString;

  /**
   * A new document has no file data and starts as NOT_UPLOADED with size 0.
   */
  public ClaimDocument() {

    this.filename = null;
    this.clientReference = null;
    this.photoPath = null;

    this.fileSizeInBytes = 0;
    this.claimDocumentStatus = DocumentUploadStatus.NOT_UPLOADED;
    this.isPDF = false;
    this.uriString = null;
  }

  /**
   * Compares filenames only, via Objects.equals, so two documents that both have a null filename
   * are equal.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (!(object instanceof ClaimDocument)) return false;

    ClaimDocument other = (ClaimDocument) object;
    return Objects.equals(filename, other.filename);
  }

  public DocumentUploadStatus getClaimDocumentStatus() {
    return claimDocumentStatus;
  }

  public String getClientReference() {
    return clientReference;
  }

  public long getFileSizeInBytes() {
    return fileSizeInBytes;
  }

  public String getFilename() {
    return filename;
  }

  public String getPhotoPath() {
    return photoPath;
  }

  /**
   * Returns the URI string stored by setUri.
   */
  public String getUri() {
    return uriString;
  }

  /**
   * Uses the same single field as equals, keeping hashing consistent with equality.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(filename);
  }

  public boolean isPDF() {
    return isPDF;
  }

  public void setClaimDocumentStatus(DocumentUploadStatus claimDocumentStatus) {
    this.claimDocumentStatus = claimDocumentStatus;
  }

  public void setClientReference(String clientReference) {
    this.clientReference = clientReference;
  }

  public void setFileSizeInBytes(long fileSizeInBytes) {
    this.fileSizeInBytes = fileSizeInBytes;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public void setPDF(boolean PDF) {
    isPDF = PDF;
  }

  public void setPhotoPath(String photoPath) {
    this.photoPath = photoPath;
  }

  public void setUri(String uriString) {
    this.uriString = uriString;
  }
}
