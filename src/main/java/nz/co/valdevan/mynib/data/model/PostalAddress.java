/*
 * Pairs a physical address with a usage string, which Gson maps from address and usage. No equals
 * is defined, so instances compare by identity.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PostalAddress implements Serializable {
    @SerializedName("address")
    private PhysicalAddress address;

    @SerializedName("usage")
    private String usage;

    public PhysicalAddress getAddress() {
        return address;
    }

    public String getUsage() {
        return usage;
    }

    public void setAddress(PhysicalAddress address) {
        this.address = address;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }
}
