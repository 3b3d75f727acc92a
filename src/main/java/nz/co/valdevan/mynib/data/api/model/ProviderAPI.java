/*
 * The JSON request form of a provider, carrying just its name.
 */
package nz.co.valdevan.mynib.data.api.model;

import com.google.gson.annotations.SerializedName;

public class ProviderAPI {

    @SerializedName("name")
    private String name;

    public ProviderAPI(String name) {
        this.name = name;
    }
}
