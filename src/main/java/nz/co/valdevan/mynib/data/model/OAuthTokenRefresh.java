package nz.co.valdevan.mynib.data.model;

import java.util.HashMap;
import java.util.Map;

public class OAuthTokenRefresh {
    private String refreshToken;

    private String clientId;

    private String clientSecret;

    private String redirectUri;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public Map<String, String> asMap() {
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", "refresh_token");
        map.put("refresh_token", refreshToken);
        map.put("redirect_uri", redirectUri);
        map.put("client_id", clientId);
        map.put("client_secret", clientSecret);
        return map;
    }
}
