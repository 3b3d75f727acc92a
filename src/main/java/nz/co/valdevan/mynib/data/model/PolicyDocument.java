/*
 * Links one policy document to the customers it applies to, as read from JSON. Equality and
 * hashing depend only on the wrapped BaseDocument, so the same document listed with different
 * customer lists counts once in a set.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PolicyDocument {

    @SerializedName("policy_document")
    private BaseDocument policyDocument;

    @SerializedName("applies_to_customers")
    private List<String> appliesToCustomers;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyDocument)) return false;

        PolicyDocument that = (PolicyDocument) o;

        // policyDocument must be non-null both here and in hashCode, because both dereference it
        // directly. appliesToCustomers is ignored.
        if (!policyDocument.equals(that.policyDocument)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return policyDocument.hashCode();
    }

    public List<String> getAppliesToCustomers() {
        return appliesToCustomers;
    }

    public BaseDocument getPolicyDocument() {
        return policyDocument;
    }

    public void setAppliesToCustomers(List<String> appliesToCustomers) {
        this.appliesToCustomers = appliesToCustomers;
    }

    public void setPolicyDocument(BaseDocument policyDocument) {
        this.policyDocument = policyDocument;
    }
}
