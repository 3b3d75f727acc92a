/*
 * An OAuth token response read from JSON, holding the access token, its type and the refresh token
 * used later to get a new one. It is read-only once parsed.
 */
package nz.co.valdevan.mynib.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OAuthToken implements Serializable {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
