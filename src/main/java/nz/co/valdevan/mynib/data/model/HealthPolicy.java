/*
 * Holds one health policy as read from JSON, with Gson mapping each annotated field from its
 * snake_case key into nested models for plan, premiums, insured persons, owners and contact
 * details. The class is Serializable, so for Java serialization of a policy to succeed, every
 * nested object it holds must be serializable too. Identity rests on selfUrl alone, which must be
 * set before equals or hashCode is used. toString shows only the display name and number.
 * isFullResource is an unannotated flag kept beside the mapped data.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class HealthPolicy implements Serializable {
    private static final String TAG = HealthPolicy.class.toString();

    @SerializedName("claim_info")
    private ClaimInfo claimInfo;

    @SerializedName("cancellation_date")
    private String cancellationDate;

    @SerializedName("commencement_date")
    private String commencementDate;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("documentation_url")
    private String documentationUrl;

    @SerializedName("group_scheme")
    private GroupScheme groupScheme;

    @SerializedName("insured_persons")
    private List<InsuredPerson> insuredPersons;

    @SerializedName("number")
    private String number;

    @SerializedName("online_addresses")
    private List<OnlineAddress> onlineAddresses;

    @SerializedName("owners")
    private List<HealthPolicyOwner> owners;

    @SerializedName("plan")
    private Plan plan;

    @SerializedName("phone_numbers")
    private List<PhoneNumber> phoneNumbers;

    @SerializedName("postal_addresses")
    private List<PostalAddress> postalAddresses;

    @SerializedName("premium_details")
    private PremiumDetails premiumDetails;

    @SerializedName("self_url")
    private String selfUrl;

    private boolean isFullResource;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this uses instanceof, a subclass instance can equal a HealthPolicy that has the
        // same selfUrl.
        if (!(o instanceof HealthPolicy)) return false;

        HealthPolicy that = (HealthPolicy) o;

        // Only selfUrl counts, so two copies of the same policy compare equal even when their
        // isFullResource flags or other fields differ. selfUrl must be non-null here, because it
        // is dereferenced directly.
        if (!selfUrl.equals(that.selfUrl)) return false;

        return true;
    }

    @Override
    public int hashCode() { return selfUrl.hashCode(); }

    public ClaimInfo getClaimInfo() { return claimInfo; }

    public String getCancellationDate() {
        return cancellationDate;
    }

    public String getCommencementDate() {
        return commencementDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDocumentationUrl() {
        return documentationUrl;
    }

    public GroupScheme getGroupScheme() {
        return groupScheme;
    }

    public List<InsuredPerson> getInsuredPersons() {
        return insuredPersons;
    }

    public boolean getIsFullResource() {
        return isFullResource;
    }

    public String getNumber() {
        return number;
    }

    public List<OnlineAddress> getOnlineAddresses() {
        return onlineAddresses;
    }

    public List<HealthPolicyOwner> getOwners() {
        return owners;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public Plan getPlan() {
        return plan;
    }

    public List<PostalAddress> getPostalAddresses() {
        return postalAddresses;
    }

    public PremiumDetails getPremiumDetails() {
        return premiumDetails;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public void setClaimInfo(ClaimInfo claimInfo) { this.claimInfo = claimInfo; }

    public void setCancellationDate(String cancellationDate) {
        this.cancellationDate = cancellationDate;
    }

    public void setCommencementDate(String commencementDate) {
        this.commencementDate = commencementDate;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDocumentationUrl(String documentationUrl) {
        this.documentationUrl = documentationUrl;
    }

    public void setGroupScheme(GroupScheme groupScheme) {
        this.groupScheme = groupScheme;
    }

    public void setIsFullResource(boolean isFullResource) {
        this.isFullResource = isFullResource;
    }

    public void setInsuredPersons(List<InsuredPerson> insuredPersons) {
        this.insuredPersons = insuredPersons;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOnlineAddresses(List<OnlineAddress> onlineAddresses) {
        this.onlineAddresses = onlineAddresses;
    }

    public void setOwners(List<HealthPolicyOwner> owners) {
        this.owners = owners;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public void setPostalAddresses(List<PostalAddress> postalAddresses) {
        this.postalAddresses = postalAddresses;
    }

    public void setPremiumDetails(PremiumDetails premiumDetails) {
        this.premiumDetails = premiumDetails;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }

    @Override
    public String toString() {
        // Prints only displayName and number, and a null field shows as "null". Nested lists and
        // URLs are left out.
        return "HealthPolicy{" +
                "displayName='" + displayName + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
