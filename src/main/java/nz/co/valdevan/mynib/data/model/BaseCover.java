/*
 * A cover read from JSON with its name and its list of optional covers. It is Serializable so it
 * can be passed between screens.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BaseCover implements Serializable {
    @SerializedName("name")
    private String name;

    @SerializedName("options")
    private List<OptionalCover> options;

    public String getName() {
        return name;
    }

    public List<OptionalCover> getOptions() {
        return options;
    }
}
