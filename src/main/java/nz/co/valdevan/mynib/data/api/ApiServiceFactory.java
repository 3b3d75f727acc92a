package nz.co.valdevan.mynib.data.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.OAuthTokenRefresh;
import nz.co.valdevan.mynib.util.TokenStore;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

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
		
		// Dates use milliseconds and a numeric zone offset such as +1300. The endpoint variant
		// below repeats this pattern.
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
				.create();
		                
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(createAuthorizedClient(context, token))
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();
		
		return retrofit.create(service);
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
		                
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(link.getUrl() + "/")
				.client(createAuthorizedClient(context, token))
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();
		
		return retrofit.create(service);
	}
	
	/**
	 * Creates a HTTP client
	 *
	 * @param context	Application context
	 *
	 * @return			Client
	 */
	public static OkHttpClient createHttpClient(Context context) {

		// Create the client
		OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();

		// This client only adds CustomInterceptor and the timeouts; it never adds Authorization.
		clientBuilder.addInterceptor(new CustomInterceptor(context));

		// Set timeouts
		clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
		clientBuilder.readTimeout(60, TimeUnit.SECONDS);

		return clientBuilder.build();
	}
	
	/**
	 * Creates a HTTP client that adds the stored authorization header
	 *
	 * @param context	Application context
	 * @param token		OAuth token info
	 *
	 * @return			Client
	 */
	public static OkHttpClient createAuthorizedClient(Context context, OAuthToken token) {
		
		// Create the client
		OkHttpClient client = new OkHttpClient();

		// Add auth authorization
		Interceptor authorizationInterceptor = chain -> {
			Request original = chain.request();
			Request.Builder requestBuilder = original.newBuilder();
			requestBuilder.addHeader("Accept", "application/json");
			requestBuilder.addHeader("X-NibNZ-Version", "1");

			// The header value is read from TokenStore on every request, not from the token
			// argument. A token saved by a refresh is therefore used by later requests.
			if (token != null) {
				//noinspection deprecation
				requestBuilder.removeHeader("Authorization");
				requestBuilder.addHeader("Authorization", TokenStore.getToken(context).getTokenType() + " " + TokenStore.getToken(context).getAccessToken());
			}
			Request request = requestBuilder.build();
			return chain.proceed(request);
		};

		// Build the client
		OkHttpClient.Builder clientBuilder = client.newBuilder();

		// Interceptors run in the order they are added, so CustomInterceptor wraps the
		// authorization interceptor. Its retry passes through that interceptor again and picks up
		// the freshly stored token.
		clientBuilder.addInterceptor(new CustomInterceptor(context));

		// Attach the interceptor
		clientBuilder.addInterceptor(authorizationInterceptor);

		// Set timeouts
		clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
		clientBuilder.readTimeout(60, TimeUnit.SECONDS);

		return clientBuilder.build();
	}
	
	/**
	 * Interceptor that fixes multipart content types and refreshes the token after a 401 response
	 */
	public static class CustomInterceptor implements Interceptor {
		
		private Context context;
		
		public CustomInterceptor(Context context) {
			this.context = context;
		}
		
		@Override
		public Response intercept(Interceptor.Chain chain) throws IOException {
			// attach the multipart content-Type with its boundary
			Request request = chain.request();
			if (request.body() != null) {
				if (request.body().contentType().toString().contains("boundary=")) {
					// The media type is replaced but the boundary is kept. For example,
					// "multipart/form-data; boundary=abc" becomes "multipart/mixed; boundary=abc".
					Request.Builder requestbuilder = request.newBuilder().header("Content-Type", String.format("%s; %s%s", "multipart/mixed", "boundary=", request.body().contentType().toString().split("boundary=")[1]));
					request = requestbuilder.build();
				}
			}
			
			Response response = chain.proceed(request);
			// A 400 is returned unchanged whichever URL produced it.
			if (response.code() == 400) {
				if (response.request().url().toString().contains("connect/token")) {
					return response;
				}
			} else if (response.code() == 401 && !response.request().url().toString().contains("connect/token")) {
				// token invalid, att to get a new one
				IApiServiceV1 retrofit = ApiServiceFactory.createService(IApiServiceV1.class, App.authBaseUrl, null, context);
				// The refresh service is built with a null token, so no Authorization header is
				// sent. Excluding connect/token URLs stops a 401 from the refresh itself from
				// starting another refresh.
				final OAuthTokenRefresh token = new OAuthTokenRefresh();
				OAuthToken oldoauthToken = TokenStore.getToken(context);
				token.setRedirectUri(App.authBaseUrl + context.getString(R.string.auth_redirect_endpoint));
				token.setClientId(context.getString(R.string.nib_auth_client_id));
				token.setClientSecret(context.getString(R.string.nib_auth_secret));
				token.setRefreshToken(oldoauthToken.getRefreshToken());
				
				// Runs synchronously on the thread already executing the intercepted call.
				retrofit2.Response<OAuthToken> newoauthToken =  retrofit.requestRefreshedToken(token.asMap()).execute();
				// If the refresh returns no body, the original 401 is returned and the stored
				// token is left unchanged.
				if (newoauthToken.body() == null) {
					return response;
				}
				// The token is stored before the retry, so other requests use it too.
				TokenStore.saveToken(context, newoauthToken.body());
				
				// remove old token
				//noinspection deprecation
				Request tokenRequest = request.newBuilder().removeHeader("Authorization").build();
				
				Request.Builder requestbuilder = tokenRequest.newBuilder().addHeader("Authorization", String.format("%s %s", newoauthToken.body().getTokenType(), newoauthToken.body().getAccessToken()));
				request = requestbuilder.build();
				
				// The 401 response is closed before the request is sent again, which releases its
				// connection. The retry happens only once, so a second 401 is returned as is.
				response.close();
				
				// repeate the failed request with new token
				response = chain.proceed(request);
			}
			return response;
		}

	}
}
