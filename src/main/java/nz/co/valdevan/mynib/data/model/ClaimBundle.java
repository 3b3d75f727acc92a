/*
 * Describes a claim's attachment bundle as returned by the API: its files, read-only flag,
 * last-modified value and URLs. getBundleKey derives the bundle's identifier from the last path
 * segment of selfUrl. It returns null and logs a warning when that cannot be parsed.
 */
package nz.co.valdevan.mynib.data.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClaimBundle {

  /**
   * Log tag for the warning in getBundleKey.
   */
  private static final String TAG = ClaimBundle.class.toString();

  @SerializedName("attachments") private List<BundleAttachment> attachments;
  @SerializedName("is_read_only") private boolean isReadOnly;
  @SerializedName("last_modified") private String lastModified;
  @SerializedName("self_url") private String selfUrl;
  @SerializedName("upload_more_url") private String uploadMoreUrl;

  public List<BundleAttachment> getAttachments() {
    return attachments;
  }

  /**
   * Returns the Key from the end of the Bundle's SelfUrl (its last path segment).
   *
   * This String is the Bundle's identifier
   */
  public String getBundleKey() {

    String bundleKey = null;
    String[] parts;
    try {
      // split drops trailing empty strings, so "/bundles/abc123" and "/bundles/abc123/" both give
      // "abc123"; a null selfUrl or a URL of only slashes throws inside the try and leaves the
      // result null.
      parts = selfUrl.split("/");
      bundleKey = parts[parts.length - 1];
    } catch (Exception e) {
      Log.w(TAG, "Could not parse the key (identifier) from Bundle's selfUrl");
    }
    return bundleKey;
  }

  public boolean getIsReadOnly() {
    return isReadOnly;
  }

  public String getLastModified() {
    return lastModified;
  }

  public String getSelfUrl() {
    return selfUrl;
  }

  public String getUploadMoreUrl() {
    return uploadMoreUrl;
  }

  public void setAttachments(List<BundleAttachment> attachments) {
    this.attachments = attachments;
  }

  public void setIsReadOnly(boolean isReadOnly) {
    this.isReadOnly = isReadOnly;
  }

  public void setLastModified(String lastModified) {
    this.lastModified = lastModified;
  }

  public void setSelfUrl(String selfUrl) {
    this.selfUrl = selfUrl;
  }

  public void setUploadMoreUrl(String uploadMoreUrl) {
    this.uploadMoreUrl = uploadMoreUrl;
  }
}
