/*
 * Holds a policy's payment option and a text describing what the premium includes, both plain
 * strings that Gson maps from payment_option and premium_includes. Neither string is parsed here,
 * and no equals is defined.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PremiumDetails implements Serializable {
    @SerializedName("payment_option")
    private String paymentOption;

    @SerializedName("premium_includes")
    private String premiumIncludes;

    public String getPaymentOption() {
        return paymentOption;
    }

    public String getPremiumIncludes() {
        return premiumIncludes;
    }

    public void setPaymentOption(String paymentOption) {
        this.paymentOption = paymentOption;
    }

    public void setPremiumIncludes(String premiumIncludes) {
        this.premiumIncludes = premiumIncludes;
    }
}
