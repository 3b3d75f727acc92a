/*
 * Models one health claim or pre-approval as read from JSON, with Gson mapping each annotated
 * field from its snake_case key. Identity rests on selfUrl alone: equals and hashCode both use it,
 * so it must be set before an instance is compared or put in a hash-based collection. Whether
 * preapprovalInfo is present decides both the label from getType and which status codes count as
 * finished. getAmountForRecentClaim builds on that check and returns either the approved total or
 * a -1 marker.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class HealthClaim {
    private List<ClaimCommunication> claimCommunications;

    @SerializedName("approved_total")
    private BigDecimal approvedTotal;

    @SerializedName("claim_communications_url")
    private String claimCommunicationsUrl;

    @SerializedName("claim_type")
    private ClaimType claimType;

    @SerializedName("description")
    private String description;

    @SerializedName("insured_summary")
    private String insuredSummary;

    @SerializedName("last_status_update_date")
    private String lastStatusUpdateDate;

    @SerializedName("number")
    private String number;

    @SerializedName("policy_url")
    private String policyUrl;

    @SerializedName("preapproval_info")
    private PreApprovalInfo preapprovalInfo;

    @SerializedName("self_url")
    private String selfUrl;

    @SerializedName("status")
    private ClaimStatus status;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means an instance of a subclass never equals a plain HealthClaim,
        // and the reverse also holds.
        if (o == null || HealthClaim.class != o.getClass()) return false;

        HealthClaim that = (HealthClaim) o;

        // Only selfUrl decides equality, and number, status and amounts are ignored, so two copies
        // of the same claim with different statuses compare equal. selfUrl must be non-null here,
        // because it is dereferenced directly.
        if (!selfUrl.equals(that.selfUrl)) return false;

        return true;
    }

    @Override
    public int hashCode() { return selfUrl.hashCode(); }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLastStatusUpdateDate() {
        return lastStatusUpdateDate;
    }

    public void setLastStatusUpdateDate(String lastStatusUpdateDate) {
        this.lastStatusUpdateDate = lastStatusUpdateDate;
    }

    public PreApprovalInfo getPreapprovalInfo() {
        return preapprovalInfo;
    }

    public void setPreapprovalInfo(PreApprovalInfo preapprovalInfo) {
        this.preapprovalInfo = preapprovalInfo;
    }

    public ClaimStatus getStatus() {
        return status;
    }

    public void setStatus(ClaimStatus status) {
        this.status = status;
    }

    public String getInsuredSummary() {
        return insuredSummary;
    }

    public void setInsuredSummary(String insuredSummary) {
        this.insuredSummary = insuredSummary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ClaimType getClaimType() {
        return claimType;
    }

    public void setClaimType(ClaimType claimType) {
        this.claimType = claimType;
    }

    /**
     * Returns "Pre-approval" whenever preapprovalInfo is present and "Claim" otherwise, and status
     * plays no part.
     */
    public String getType() {
        if (this.getPreapprovalInfo() != null) {
            return "Pre-approval";
        } else {
            return "Claim";
        }
    }

    public String getClaimCommunicationsUrl() {
        return claimCommunicationsUrl;
    }

    public void setClaimCommunicationsUrl(String claimCommunicationsUrl) {
        this.claimCommunicationsUrl = claimCommunicationsUrl;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }

    /**
     * A plain claim counts as finished only at status code "Completed", while a pre-approval also
     * counts at "Approved". For example, a claim without preapprovalInfo whose code is "Approved"
     * is not finished. status must be non-null.
     */
    private boolean isInCompletedStatus() {
        return
                this.preapprovalInfo == null ?
                        this.status.getCode().equals("Completed")
                        :
                        this.status.getCode().equals("Completed") || this.status.getCode().equals("Approved");
    }

    /**
     * Returns approvedTotal once isInCompletedStatus holds, and otherwise a new BigDecimal of -1
     * as a marker, so the value must be checked for -1 before it is used as money. approvedTotal
     * is null if it was never set.
     */
    public BigDecimal getAmountForRecentClaim() {
        if (isInCompletedStatus()) {
            return this.approvedTotal;
        } else {
            //-1 for claims not yet completed
            return new BigDecimal(-1);
        }
    }

    public void setApprovedTotal(BigDecimal approvedTotal) {
        this.approvedTotal = approvedTotal;
    }

    public BigDecimal getApprovedTotal() {
        return approvedTotal;
    }

    public List<ClaimCommunication> getClaimCommunications() {
        return claimCommunications;
    }

    public void setClaimCommunications(List<ClaimCommunication> claimCommunications) {
        this.claimCommunications = claimCommunications;
    }
}
