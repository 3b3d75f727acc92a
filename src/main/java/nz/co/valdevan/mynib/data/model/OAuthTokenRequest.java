/*
 * Collects the fields of an authorization-code token request and turns them into form parameters.
 * asMap builds a new HashMap on each call with grant_type, code, redirect_uri, client_id and
 * client_secret. A field that was never set is put in as a null value. The subclass for refresh
 * requests edits this map.
 */
package nz.co.valdevan.mynib.data.model;

import java.util.HashMap;
import java.util.Map;

public class OAuthTokenRequest {
    private String authCode;

    private String clientId;

    private String clientSecret;

    private String redirectUri;

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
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
        map.put("grant_type", "authorization_code");
        map.put("code", authCode);
        map.put("redirect_uri", redirectUri);
        map.put("client_id", clientId);
        map.put("client_secret", clientSecret);
        return map;
    }
}
