/*
 * Ties one person to the covers they hold, along with gender and smoker status, all mapped from
 * JSON by Gson. Two insured persons are equal when their Person objects are equal, whatever their
 * covers, and Person itself compares by customer URL.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class InsuredPerson implements Serializable {
    @SerializedName("gender")
    private String gender;

    @SerializedName("covers")
    private List<BaseCover> covers;

    @SerializedName("person")
    private Person person;

    @SerializedName("smoker_status")
    private String smokerStatus;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InsuredPerson)) return false;

        InsuredPerson that = (InsuredPerson) o;

        // Null-safe: two entries with a null person are equal, and a null person never equals a
        // non-null one.
        if (person != null ? !person.equals(that.person) : that.person != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null person and otherwise the person's hash, which keeps it in step with
        // equals.
        return person != null ? person.hashCode() : 0;
    }

    public String getGender() {
        return gender;
    }

    public List<BaseCover> getCovers() {
        return covers;
    }

    public Person getPerson() {
        return person;
    }

    public String getSmokerStatus() { return smokerStatus; }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setCovers(List<BaseCover> covers) {
        this.covers = covers;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public void setSmokerStatus(String smokerStatus) {
        this.smokerStatus = smokerStatus;
    }
}
