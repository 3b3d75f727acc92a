/*
 * Describes one file inside a claim's attachment bundle, as returned by the API, with its name,
 * MIME type, size and URL. ClaimBundle holds a list of these.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

public class BundleAttachment {

  @SerializedName("client_reference") private String clientReference;
  @SerializedName("content_type") private String contentType;
  @SerializedName("file_name") private String fileName;
  /**
   * The attachment's own API URL.
   */
  @SerializedName("self_url") private String selfUrl;
  /**
   * Byte size as a long so large files do not overflow.
   */
  @SerializedName("size") private long size;

  public String getClientReference() {
    return clientReference;
  }

  public String getContentType() {
    return contentType;
  }

  public String getFileName() {
    return fileName;
  }

  public String getSelfUrl() {
    return selfUrl;
  }

  public long getSize() {
    return size;
  }

  public void setClientReference(String clientReference) {
    this.clientReference = clientReference;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setSelfUrl(String selfUrl) {
    this.selfUrl = selfUrl;
  }

  public void setSize(long size) {
    this.size = size;
  }
}
