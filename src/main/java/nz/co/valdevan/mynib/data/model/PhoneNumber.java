/*
 * Holds one phone number as read from JSON, which Gson maps from formatted_number and type into
 * the ready-formatted text and a type string. No equals is defined, so instances compare by
 * identity.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhoneNumber implements Serializable {
    @SerializedName("formatted_number")
    private String formattedNumber;

    @SerializedName("type")
    private String type;

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getType() {
        return type;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    public void setType(String type) {
        this.type = type;
    }
}
