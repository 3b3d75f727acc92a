/*
 * Holds the three base URLs; their Gson names contain spaces, such as "Api Base Url".
 */
package nz.co.valdevan.mynib.endpoints;

import com.google.gson.annotations.SerializedName;

public class EndpointUrls {


    @SerializedName("Api Base Url")
    String apiUrl;

    @SerializedName("Update Base Url")
    String updateUrl;

    @SerializedName("Auth Base Url")
    String authUrl;

}
