/*
 * A claim type code and description filled only by Gson, since it has no accessors.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

public class ClaimType {
    @SerializedName("code")
    private String code;

    @SerializedName("description")
    private String description;
}
