/*
 * Holds the customer_url read from a pre-approval reply.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreApprovalInfo implements Serializable {
    @SerializedName("customer_url")
    private String customerUrl;

    public String getCustomerUrl() {
        return customerUrl;
    }
}
