/*
 * Pairs a pre-approval's URL with its claim number. ClaimAPI builds one from a pre-approved item,
 * and ClaimCompactAPI receives one from the API.
 */
package nz.co.valdevan.mynib.data.api.model;

import com.google.gson.annotations.SerializedName;

public class PreApprovalAPI {

    @SerializedName("claim_number")
    private String claimNumber;
    @SerializedName("preapproval_url")
    private String preapprovalUrl;

    /**
     * The URL comes first and the claim number second, the reverse of the field order, so callers
     * must pass them in this order.
     */
    public PreApprovalAPI(String preapprovalUrl, String claimNumber) {
        this.preapprovalUrl = preapprovalUrl;
        this.claimNumber = claimNumber;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getPreapprovalUrl() {
        return preapprovalUrl;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setPreapprovalUrl(String preapprovalUrl) {
        this.preapprovalUrl = preapprovalUrl;
    }
}
