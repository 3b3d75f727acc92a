/*
 * Holds the set of claim-related API URLs returned by the server, for attachments, claim forms,
 * claims, pre-approval search, recent claims and services. Gson fills the fields by their
 * snake_case names, since there are no setters.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClaimInfo implements Serializable {

  @SerializedName("attachments_url") private String attachmentsUrl;
  @SerializedName("claim_forms_url") private String claimFormsUrl;
  @SerializedName("claims_url") private String claimsUrl;
  /**
   * URL for looking up pre-approvals that can be attached to a claim.
   */
  @SerializedName("find_preapprovals_url") private String findPreApprovalsUrl;
  @SerializedName("find_recent_url") private String findRecentUrl;
  @SerializedName("services_url") private String servicesUrl;

  public String getAttachmentsUrl() {
    return attachmentsUrl;
  }

  public String getClaimFormsUrl() {
    return claimFormsUrl;
  }

  public String getFindPreApprovalsUrl() {
    return findPreApprovalsUrl;
  }

  public String getFindRecentUrl() {
    return findRecentUrl;
  }

  public String getServicesUrl() {
    return servicesUrl;
  }
}
