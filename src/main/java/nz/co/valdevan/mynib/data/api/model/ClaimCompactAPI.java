/*
 * Holds the short form of a claim as read from the API. Gson fills it by field name through the
 * snake_case annotations, since there is no constructor. Its selfUrl and form reference identify
 * the claim. It reuses PreApprovalAPI for any pre-approval the server reports.
 */
package nz.co.valdevan.mynib.data.api.model;

import com.google.gson.annotations.SerializedName;

public class ClaimCompactAPI {

  @SerializedName("client_reference") private String clientReference;
  @SerializedName("form_reference") private String formReference;
  /**
   * Same shape as the pre-approval sent in ClaimAPI, so a returned claim can be matched to its
   * pre-approval URL and claim number.
   */
  @SerializedName("preapproval") private PreApprovalAPI preapproval;
  @SerializedName("self_url") private String selfUrl;
  @SerializedName("status") private String status;
  /**
   * The total is kept as the string the API returns and is not parsed into a number here.
   */
  @SerializedName("total_cost") private String totalCost;

  public String getClientReference() {
    return clientReference;
  }

  public String getFormReference() {
    return formReference;
  }

  public PreApprovalAPI getPreapproval() {
    return preapproval;
  }

  public String getSelfUrl() {
    return selfUrl;
  }

  public String getStatus() {
    return status;
  }

  public String getTotalCost() {
    return totalCost;
  }

  public void setClientReference(String clientReference) {
    this.clientReference = clientReference;
  }

  public void setFormReference(String formReference) {
    this.formReference = formReference;
  }

  public void setPreapproval(PreApprovalAPI preapproval) {
    this.preapproval = preapproval;
  }

  public void setSelfUrl(String selfUrl) {
    this.selfUrl = selfUrl;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setTotalCost(String totalCost) {
    this.totalCost = totalCost;
  }
}
