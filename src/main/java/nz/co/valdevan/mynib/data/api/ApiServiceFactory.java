package nz.co.valdevan.mynib.data.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import m.c0;
import m.e0;
import m.g0;
import m.z;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.OAuthTokenRefresh;
import nz.co.valdevan.mynib.helper.TokenStore;

import p.t;
import p.u;

/**
 * A factory class for building services ({@link IApiServiceV1} interfaces)
 */
public final class ApiServiceFactory {
	
	/**
	 * Constructor
	 */
	private ApiServiceFactory() {
		// Do nothing
	}
	
	/**
	 * Creates a service for the given base Url
	 *
	 * @param service	Service class to be created
	 * @param baseUrl	Base Url
	 * @param token		OAuth token info
	 * @param context	Application context
	 * @param <T>		Class type
	 *
	 * @return					Service
	 */
	public static <T> T createService(Class<T> service, String baseUrl, OAuthToken token, Context context) {
		
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
				.create();
		                
		u retrofit = new u.b()
				.b(baseUrl)
				.f(createAuthorizedClient(context, token))
				.a(p.z.a.a.f(gson))
				.d();
		
		return retrofit.b(service);
	}
	
	/**
	 * Creates a service for the Url of a followed link endpoint
	 *
	 * @param service	Service class to be created
	 * @param link		Endpoint whose Url is used as the base Url
	 * @param token		OAuth token info
	 * @param context	Application context
	 * @param <T>		Class type
	 *
	 * @return					Service
	 */
	public static <T> T createServiceForEndpoint(Class<T> service, FollowLinkEndpoint link, OAuthToken token, Context context) {
		
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
				.create();
		                
		u retrofit = new u.b()
				.b(link.getUrl() + "/")
				.f(createAuthorizedClient(context, token))
				.a(p.z.a.a.f(gson))
				.d();
		
		return retrofit.b(service);
	}
	
	/**
	 * Creates a HTTP client
	 *
	 * @param context	Application context
	 *
	 * @return			Client
	 */
	public static c0 createHttpClient(Context context) {

		// Create the client
		c0.a clientBuilder = new c0().E();

		clientBuilder.a(new CustomInterceptor(context));

		// Set timeouts
		clientBuilder.c(60, TimeUnit.SECONDS);
		clientBuilder.H(60, TimeUnit.SECONDS);

		return clientBuilder.b();
	}
	
	/**
	 * Creates a HTTP client that adds the stored authorization header
	 *
	 * @param context	Application context
	 * @param token		OAuth token info
	 *
	 * @return			Client
	 */
	public static c0 createAuthorizedClient(Context context, OAuthToken token) {
		
		// Create the client
		c0 client = new c0();

		// Add auth authorization
		z authorizationInterceptor = chain -> {
			e0 original = chain.request();
			e0.a requestBuilder = original.h();
			requestBuilder.a("Accept", "application/json");
			requestBuilder.a("X-NibNZ-Version", "1");

			if (token != null) {
				//noinspection deprecation
				requestBuilder.g("Authorization");
				requestBuilder.a("Authorization", TokenStore.getToken(context).getTokenType() + " " + TokenStore.getToken(context).getAccessToken());
			}
			e0 request = requestBuilder.b();
			return chain.a(request);
		};

		// Build the client
		c0.a clientBuilder = client.E();

		clientBuilder.a(new CustomInterceptor(context));

		// Attach the interceptor
		clientBuilder.a(authorizationInterceptor);

		// Set timeouts
		clientBuilder.c(60, TimeUnit.SECONDS);
		clientBuilder.H(60, TimeUnit.SECONDS);

		return clientBuilder.b();
	}
	
	/**
	 * Interceptor that fixes multipart content types and refreshes the token after a 401 response
	 */
	public static class CustomInterceptor implements z {
		
		private Context context;
		
		public CustomInterceptor(Context context) {
			this.context = context;
		}
		
		@Override
		public g0 a(z.a chain) {
			// attach the multipart content-Type with its boundary
			e0 request = chain.request();
			if (request.a() != null) {
				if (request.a().b().toString().contains("boundary=")) {
					e0.a requestbuilder = request.h().c("Content-Type", String.format("%s; %s%s", "multipart/mixed", "boundary=", request.a().b().toString().split("boundary=")[1]));
					request = requestbuilder.b();
				}
			}
			
			g0 response = chain.a(request);
			if (response.s() == 400) {
				if (response.o0().j().toString().contains("connect/token")) {
					return response;
				}
			} else if (response.s() == 401) {
				// token invalid, att to get a new one
				IApiServiceV1 retrofit = ApiServiceFactory.createService(IApiServiceV1.class, App.sessionUser, null, context);
				final OAuthTokenRefresh token = new OAuthTokenRefresh();
				OAuthToken oldoauthToken = TokenStore.getToken(context);
				token.setRedirectUri(App.sessionUser + context.getString(R.string.auth_redirect_endpoint));
				token.setClientId(context.getString(R.string.nib_auth_client_id));
				token.setClientSecret(context.getString(R.string.nib_auth_secret));
				token.setRefreshToken(oldoauthToken.getRefreshToken());
				
				t<OAuthToken> newoauthToken =  retrofit.requestRefreshedToken(token.asMap()).g();
				TokenStore.saveToken(context, newoauthToken.a());
				
				// remove old token
				//noinspection deprecation
				e0 tokenRequest = request.h().g("Authorization").b();
				
				e0.a requestbuilder = tokenRequest.h().a("Authorization", String.format("%s %s", newoauthToken.a().getTokenType(), newoauthToken.a().getAccessToken()));
				request = requestbuilder.b();
				
				response.close();
				
				// repeate the failed request with new token
				response = chain.a(request);
			}
			return response;
		}

	}
}
