/*
 * Builds the form fields for a refresh-token grant by reusing the parent's map.
 */
package nz.co.valdevan.mynib.data.model;

import java.util.Map;

public class OAuthTokenRefresh extends OAuthTokenRequest {
    private String refreshToken;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public Map<String, String> asMap() {
        // The parent's map is a fresh map on each call, so removing code and overwriting
        // grant_type here changes no shared state.
        Map<String, String> map = super.asMap();
        map.remove("code");
        map.put("grant_type", "refresh_token");
        map.put("refresh_token", refreshToken);
        return map;
    }
}
