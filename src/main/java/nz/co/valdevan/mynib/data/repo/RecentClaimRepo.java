/*
 * Lazily created single instance that forwards three claim requests to ApiServiceV1: a policy's
 * recent claims, one full claim, and a claim's communications. Each method reads the token from
 * TokenStore for the given context at call time and passes it along with the listener; none of
 * them returns a value.
 */
package nz.co.valdevan.mynib.data.repo;

import android.content.Context;

import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.model.HealthClaim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.util.TokenStore;

public class RecentClaimRepo {

    private static RecentClaimRepo instance;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static RecentClaimRepo getInstance() {
        if (instance == null)
            instance = new RecentClaimRepo();

        return instance;
    }

    public void fetchRecentClaims(Context context, IApiResponseListener listener, HealthPolicy policy) {
        ApiServiceV1.getInstance().fetchRecentClaims(listener, policy, TokenStore.getToken(context), context);
    }

    public void fetchFullClaim(Context context, IApiResponseListener listener, HealthClaim claim) {
        ApiServiceV1.getInstance().fetchClaim(listener, claim, TokenStore.getToken(context), context);
    }

    public void fetchClaimCommunications(Context context, IApiResponseListener listener, HealthClaim claim) {
        ApiServiceV1.getInstance().fetchClaimCommunications(listener, claim, TokenStore.getToken(context), context);
    }
}
