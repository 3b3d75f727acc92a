/*
 * Models a pre-approved claim as read from JSON, with much the same fields as HealthClaim but no
 * status or claim type, and with the pre-approval field spelt preApprovalInfo. An isSelected flag
 * without @SerializedName keeps a selection state beside the data. Identity rests on selfUrl
 * alone, which must be set before equals or hashCode is used.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;

public class PreApprovedClaim implements Serializable {

    @SerializedName("approved_total")
    private BigDecimal approvedTotal;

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
    private PreApprovalInfo preApprovalInfo;

    @SerializedName("self_url")
    private String selfUrl;

    /**
     * Defaults to false and is left out of equals and hashCode, so toggling it on an instance held
     * in a HashSet leaves that instance where it is.
     */
    private boolean isSelected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PreApprovedClaim)) return false;

        PreApprovedClaim that = (PreApprovedClaim) o;

        // Only selfUrl counts, so amounts and descriptions may differ between equal instances.
        // selfUrl must be non-null here.
        if (!selfUrl.equals(that.selfUrl)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes selfUrl, which keeps it consistent with equals.
        return selfUrl.hashCode();
    }

    public BigDecimal getApprovedTotal() {
        return approvedTotal;
    }

    public String getDescription() {
        return description;
    }

    public String getInsuredSummary() {
        return insuredSummary;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public String getLastStatusUpdateDate() {
        return lastStatusUpdateDate;
    }

    public String getNumber() {
        return number;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public PreApprovalInfo getPreApprovalInfo() {
        return preApprovalInfo;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public void setApprovedTotal(BigDecimal approvedTotal) {
        this.approvedTotal = approvedTotal;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInsuredSummary(String insuredSummary) {
        this.insuredSummary = insuredSummary;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setLastStatusUpdateDate(String lastStatusUpdateDate) {
        this.lastStatusUpdateDate = lastStatusUpdateDate;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    public void setPreApprovalInfo(PreApprovalInfo preApprovalInfo) {
        this.preApprovalInfo = preApprovalInfo;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }
}
