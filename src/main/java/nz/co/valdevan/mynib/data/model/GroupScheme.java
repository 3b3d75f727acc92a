/*
 * A group scheme read from JSON with its name and group id; it is Serializable so it can be passed
 * between screens.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GroupScheme implements Serializable {
    @SerializedName("name")
    private String name;

    @SerializedName("group_id")
    private String groupId;

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }
}
