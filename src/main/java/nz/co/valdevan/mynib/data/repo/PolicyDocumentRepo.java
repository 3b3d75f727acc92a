/*
 * Lazily created single instance that fetches a policy's documents by passing the listener, the
 * policy and the token read from TokenStore for the given context to ApiServiceV1. The method
 * itself returns nothing.
 */
package nz.co.valdevan.mynib.data.repo;

import android.content.Context;

import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.util.TokenStore;

public class PolicyDocumentRepo {

    private static PolicyDocumentRepo instance;

    public static PolicyDocumentRepo getInstance() {
        if (instance == null)
            instance = new PolicyDocumentRepo();

        return instance;
    }

    public void fetchDocuments(Context context, IApiResponseListener listener, HealthPolicy policy) {
        ApiServiceV1.getInstance().fetchPolicyDocuments(listener, policy, TokenStore.getToken(context), context);
    }
}
