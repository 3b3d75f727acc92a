/*
 * Describes a downloadable document as mapped from the API: name, MIME type, download URL,
 * protection flag, type labels and size. It also holds a download progress value that the app sets
 * itself. Equality and hashing use only contentUrl, so two records with the same download URL
 * count as one document in sets and maps. ClaimCommunication overrides getIsProtected to always
 * report true.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * <p>Class to represent a document that may be downloaded </p>
 * <p>Extended by {@link ClaimCommunication}
 */
public class BaseDocument {

  //region [API PROPERTY MAPPINGS]

  // Name to display for the document
  @SerializedName("display_name") private String displayName;

  // Type of file ("application/pdf etc")
  @SerializedName("content_type") private String contentType;

  // API URL to download file content
  @SerializedName("content_url") private String contentUrl;

  /**
   * Whether the content is protected, as reported by the API; subclasses may override the getter.
   */
  @SerializedName("is_protected") private boolean isProtected;

  @SerializedName("document_type") private String documentType;

  @SerializedName("communication_type") private String communicationType;

  /**
   * Size as a long so files over 2 GB do not overflow.
   */
  @SerializedName("file_size") private long fileSize;

  //endregion

  private int downloadedPercentage;

  /**
   * Matches on contentUrl alone, ignoring name, progress and the other fields, so contentUrl must
   * be set before comparing.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (!(object instanceof BaseDocument)) return false;

    BaseDocument other = (BaseDocument) object;
    return contentUrl.equals(other.contentUrl);
  }

  public String getCommunicationType() {
    return communicationType;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentUrl() {
    return contentUrl;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDocumentType() {
    return documentType;
  }

  public int getDownloadedPercentage() {
    return downloadedPercentage;
  }

  public long getFileSize() {
    return fileSize;
  }

  public boolean getIsProtected() {
    return isProtected;
  }

  /**
   * Hashes the same single field as equals, which keeps the two consistent for hash-based
   * collections.
   */
  @Override
  public int hashCode() {
    return contentUrl.hashCode();
  }

  public void setCommunicationType(String communicationType) {
    this.communicationType = communicationType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setContentUrl(String contentUrl) {
    this.contentUrl = contentUrl;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public void setDownloadedPercentage(int downloadedPercentage) {
    this.downloadedPercentage = downloadedPercentage;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public void setIsProtected(boolean isProtected) {
    this.isProtected = isProtected;
  }
}
