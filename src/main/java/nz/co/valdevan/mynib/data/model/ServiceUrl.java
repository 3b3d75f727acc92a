/*
 * A service read from JSON as its description and its own URL. Two services are equal when their
 * URLs match, so the description plays no part in the comparison.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceUrl implements Serializable {
    @SerializedName("description")
    private String description;

    @SerializedName("self_url")
    private String selfUrl;

    /**
     * FormSpinnerDescrField finds a service with indexOf, so a copy with the same self_url still
     * selects its row; two null URLs also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceUrl)) return false;

        ServiceUrl that = (ServiceUrl) o;

        return selfUrl != null ? selfUrl.equals(that.selfUrl) : that.selfUrl == null;
    }

    @Override
    public int hashCode() {
        return selfUrl != null ? selfUrl.hashCode() : 0;
    }

    public String getDescription() {
        return description;
    }

    public String getSelfUrl() {
        return selfUrl;
    }
}
