package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

public class Plan {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
