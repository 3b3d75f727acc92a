/*
 * Models a customer as read from JSON, plus an OAuth token and a numeric id that carry no
 * @SerializedName. Its identity is a single URL: getCustomerUrl falls back from customerUrl to
 * selfUrl, and equals and hashCode both follow the same fallback. As a result, a person loaded
 * with only a self URL matches one whose customer URL has the same value. getFullName joins the
 * first and last names, getFullNameWithTitle puts the title in front of that result, and toString
 * returns the full name.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import nz.co.valdevan.mynib.util.StringUtils;

public class Person implements Serializable {
    private long id;

    @SerializedName("title")
    private String title;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("middle_name")
    private String middleName;

    @SerializedName("date_of_birth")
    private String dateOfBirth;

    @SerializedName("customer_url")
    private String customerUrl;

    @SerializedName("self_url")
    private String selfUrl;

    @SerializedName("health_policies_owned")
    private List<HealthPolicy> healthPoliciesOwned;

    private OAuthToken authToken;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Person)) return false;

        Person person = (Person) o;

        // Compares through the getter rather than the fields, so the selfUrl fallback applies to
        // both sides. For example, a person with customerUrl null and selfUrl "u" equals another
        // whose customerUrl is "u". Two persons with neither URL set are equal.
        String url = getCustomerUrl();
        String otherUrl = person.getCustomerUrl();
        if (url != null ? !url.equals(otherUrl) : otherUrl != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors getCustomerUrl so that persons who are equal under equals also hash alike. A
        // person with no URL at all hashes to 0.
        if (customerUrl == null) {
            if (selfUrl != null) {
                return selfUrl.hashCode();
            } else {
                return 0;
            }
        } else {
            return customerUrl.hashCode();
        }
    }

    @Override
    public String toString() {
        return getFullName();
    }

    public OAuthToken getAuthToken() {
        return authToken;
    }

    /**
     * Prefers customerUrl, then selfUrl, and returns null only when both are null.
     */
    public String getCustomerUrl() {
        if (customerUrl != null) {
            return customerUrl;
        } else if (selfUrl != null) {
            return selfUrl;
        } else {
            return null;
        }
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        // Adds the first name and then the last name, with one space between them only when both
        // are present. Parts that StringUtils.isBlank rejects are skipped, and middleName is never
        // used. First "Ann" and last "Lee" give "Ann Lee", and two blank names give "".
        StringBuilder retStr = new StringBuilder("");
        if (!StringUtils.isBlank(this.getFirstName())) {
            if (retStr.length() > 0) {
                retStr.append(" ");
            }
            retStr.append(this.getFirstName());
        }
        if (!StringUtils.isBlank(this.getLastName())) {
            if (retStr.length() > 0) {
                retStr.append(" ");
            }
            retStr.append(this.getLastName());
        }
        return retStr.toString();
    }

    public String getFullNameWithTitle() {
        // Inserts at the front, first the space and then the title, so the result reads title then
        // name. Title "Dr" with name "Ann Lee" gives "Dr Ann Lee", and with an empty name just
        // "Dr".
        StringBuilder retStr = new StringBuilder(this.getFullName());
        if (!StringUtils.isBlank(this.getTitle())) {
            if (retStr.length() > 0) {
                retStr.insert(0, " ");
            }
            retStr.insert(0, this.getTitle());
        }
        return retStr.toString();
    }

    public List<HealthPolicy> getHealthPoliciesOwned() {
        return healthPoliciesOwned;
    }

    public long getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getTitle() {
        return title;
    }

    public void setAuthToken(OAuthToken authToken) {
        this.authToken = authToken;
    }

    public void setCustomerUrl(String customerUrl) {
        this.customerUrl = customerUrl;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setHealthPoliciesOwned(List<HealthPolicy> healthPoliciesOwned) {
        this.healthPoliciesOwned = healthPoliciesOwned;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
