/*
 * A shared entry point for user calls that forwards to ApiServiceV1. Token requests go out as
 * given. fetchPerson reads the stored token from TokenStore at each call, so a newly saved token
 * is used. Results go to the listener passed in.
 */
package nz.co.valdevan.mynib.data.repo;

import android.content.Context;

import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.model.OAuthTokenRequest;
import nz.co.valdevan.mynib.util.TokenStore;

public class AppUserRepo {

    private static AppUserRepo instance;

    public static AppUserRepo getInstance() {
        if (instance == null)
            instance = new AppUserRepo();

        return instance;
    }

    public void requestToken(IApiResponseListener listener, OAuthTokenRequest tokenRequest, Context context) {
        ApiServiceV1.getInstance().requestToken(listener, tokenRequest, context);
    }

    public void fetchPerson(Context context, IApiResponseListener listener) {
        ApiServiceV1.getInstance().fetchPerson(listener, TokenStore.getToken(context), context);
    }
}
