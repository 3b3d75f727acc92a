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

    public void setAddress_line1(String address_line1) {
        this.address_line1 = address_line1;
    }

    public void setAddress_line2(String address_line2) {
        this.address_line2 = address_line2;
    }

    public void setAddress_line3(String address_line3) {
        this.address_line3 = address_line3;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }
}
