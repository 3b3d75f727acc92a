/*
 * Wraps the Person who owns a health policy, as read from the "person" key of the JSON.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HealthPolicyOwner implements Serializable {
    @SerializedName("person")
    private Person person;

    public Person getPerson() {
        return person;
    }
}
