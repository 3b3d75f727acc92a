/*
 * The result of an app version check: whether the version is supported, whether an update is
 * required, and where to get it. Both flags are primitives, so a key missing from the JSON reads
 * as false. Setters let code override them.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

public class UpdateCheck {
    @SerializedName("is_supported")
    private boolean isSupported;

    @SerializedName("is_update_required")
    private boolean isUpdateRequired;

    @SerializedName("update_url")
    private String updateUrl;

    public boolean getIsSupported() {
        return isSupported;
    }

    public boolean getIsUpdateRequired() {
        return isUpdateRequired;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setIsSupported(boolean isSupported) {
        this.isSupported = isSupported;
    }

    public void setIsUpdateRequired(boolean isUpdateRequired) {
        this.isUpdateRequired = isUpdateRequired;
    }
}
