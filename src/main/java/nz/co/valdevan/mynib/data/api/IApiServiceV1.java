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

import p.a0.a;
import p.a0.e;
import p.a0.f;
import p.a0.m_2;
import p.a0.q;
import p.d;

public interface IApiServiceV1 {

    @m_2("/connect/token")
    @e
    d<OAuthToken> requestAccessToken(@p.a0.d Map<String, String> options);

    @f("/me")
    d<Person> getPerson();

    @f(".")
    d<List<ServiceUrl>> listServiceUrls();

    @f(".")
    d<List<ClaimCommunication>> listClaimCommunications();

    @f(".")
    d<HealthPolicy> getHealthPolicy();

    @f(".")
    d<List<HealthClaim>> listRecentClaims();

    @m_2(".")
    d<ClaimCompactAPI> submitClaimRequest(@a ClaimAPI clome);

    @f(".")
    d<HealthClaim> getClaim();

    @f(".")
    d<List<PreApprovedClaim>> listPreApprovedClaims();

    @f("/AppUpdateStatus/Android/{app_version}")
    d<UpdateCheck> getAppUpdateStatus(@q("app_version") Integer currentAppVersion);

    @f(".")
    d<List<PolicyDocument>> listPolicyDocuments();

    @e
    @m_2("/connect/token")
    d<OAuthToken> requestRefreshedToken(@p.a0.d Map<String, String> options);
}
