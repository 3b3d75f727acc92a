/*
 * A claim status read from JSON as a code and a description. getCodeForUI turns the code into a
 * readable label.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

public class ClaimStatus {
    @SerializedName("code")
    private String code;

    @SerializedName("description")
    private String description;

    public String getCode() {
        return code;
    }

    /**
     * Puts a space before each capital after the first character and lowercases it, so
     * "InProgress" becomes "In progress". A null code gives null.
     */
    public String getCodeForUI() {
        if (code == null) {
            return null;
        }
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                label.append(' ').append(Character.toLowerCase(c));
            } else {
                label.append(c);
            }
        }
        return label.toString();
    }
}
