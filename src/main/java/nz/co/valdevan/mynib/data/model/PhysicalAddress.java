/*
 * A postal address read from JSON as three free-form lines and a postcode. The getters keep the
 * JSON field names, and any line the reply leaves out stays null.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhysicalAddress implements Serializable {
    @SerializedName("address_line1")
    private String address_line1;

    @SerializedName("address_line2")
    private String address_line2;

    @SerializedName("address_line3")
    private String address_line3;

    @SerializedName("postcode")
    private String postcode;

    public String getAddress_line1() {
        return address_line1;
    }

    public String getAddress_line2() {
        return address_line2;
    }

    public String getAddress_line3() {
        return address_line3;
    }

    public String getPostcode() {
        return postcode;
    }
}
