/*
 * An online address, such as an email, read from JSON as its type and its address text.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineAddress implements Serializable {
    @SerializedName("type")
    private String type;

    @SerializedName("address")
    private String address;

    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }
}
