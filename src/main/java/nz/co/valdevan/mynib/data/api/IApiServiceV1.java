/*
 * Declares the Retrofit endpoints that ApiServiceV1 calls. A path starting with "/" resolves
 * against the host root of the base URL. A "." path sends the request to the link URL supplied
 * through FollowLinkEndpoint, so one interface can serve many server-provided links.
 */
package nz.co.valdevan.mynib.data.api;

import java.util.List;
import java.util.Map;

import nz.co.valdevan.mynib.data.api.model.ClaimAPI;
import nz.co.valdevan.mynib.data.api.model.ClaimCompactAPI;
import nz.co.valdevan.mynib.data.model.ClaimCommunication;
import nz.co.valdevan.mynib.data.model.HealthClaim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.PolicyDocument;
import nz.co.valdevan.mynib.data.model.PreApprovedClaim;
import nz.co.valdevan.mynib.data.model.ServiceUrl;
import nz.co.valdevan.mynib.data.model.UpdateCheck;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IApiServiceV1 {

    @POST("/connect/token")
    @FormUrlEncoded
    Call<OAuthToken> requestAccessToken(@FieldMap Map<String, String> options);

    @GET("/me")
    Call<Person> getPerson();

    @GET(".")
    Call<List<ServiceUrl>> listServiceUrls();

    @GET(".")
    Call<List<ClaimCommunication>> listClaimCommunications();

    @GET(".")
    Call<HealthPolicy> getHealthPolicy();

    @GET(".")
    Call<List<HealthClaim>> listRecentClaims();

    @POST(".")
    Call<ClaimCompactAPI> submitClaimRequest(@Body ClaimAPI claimRequest);

    @GET(".")
    Call<HealthClaim> getClaim();

    @GET(".")
    Call<List<PreApprovedClaim>> listPreApprovedClaims();

    /**
     * The integer argument replaces {app_version}, so version 7 requests
     * "/AppUpdateStatus/Android/7".
     */
    @GET("/AppUpdateStatus/Android/{app_version}")
    Call<UpdateCheck> getAppUpdateStatus(@Path("app_version") Integer currentAppVersion);

    @GET(".")
    Call<List<PolicyDocument>> listPolicyDocuments();

    /**
     * Uses the same form-encoded POST to "/connect/token" as requestAccessToken; only the field
     * map differs.
     */
    @FormUrlEncoded
    @POST("/connect/token")
    Call<OAuthToken> requestRefreshedToken(@FieldMap Map<String, String> options);
}
