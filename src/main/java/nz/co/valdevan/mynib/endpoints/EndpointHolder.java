/*
 * Lazily loads a single set of API, auth and update base URLs and exposes each through its own
 * getter.
 */
package nz.co.valdevan.mynib.endpoints;

public class EndpointHolder {
	
	private EndpointUrls endpointUrls;
	
	private EndpointUrls loadEndpointUrls() {
		// The first call fetches and casts the value; later calls reuse the cached field.
		if (endpointUrls == null) {
			endpointUrls = (EndpointUrls) j.a.a.a.a.a();
		}

		return endpointUrls;
	}
	
	public String getApiBaseUrl() 		{ return loadEndpointUrls().apiUrl; }
	public String getAuthBaseUrl() 		{ return loadEndpointUrls().authUrl; }
	public String getUpdateBaseUrl() 	{ return loadEndpointUrls().updateUrl; }
	
}
