/*
 * Carries a plan's name from the JSON name key. There is a getter but no setter.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Plan implements Serializable {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
