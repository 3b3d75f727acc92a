package nz.co.valdevan.mynib.fragment;

/**
 * Implemented by the activity hosting OAuthWebFragment. That fragment casts its activity to this
 * type in onAttach.
 */
public interface AuthCallbacks
{
    /**
     * Indicate an auth code was received
     * @param code The code to exchange for credentials
     */
    void onAuthCodeReceived(String code);

    /**
     * Indicate an authentication result was received
     * @param errorCode An int defining the result received
     */
    void onAuthResult(int errorCode, String description, String failingUrl);
}
