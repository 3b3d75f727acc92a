/*
 * Builds a map from environment name to base URLs, with entries for production and uat, and names
 * production as the default.
 */
package nz.co.valdevan.mynib.endpoints;

import java.util.HashMap;

public class Endpoints {
	
	/**
	 * A new map and new EndpointUrls objects are built on every call, so one caller's changes
	 * never reach another's copy.
	 */
	public static HashMap<String, EndpointUrls> getEnvironments() {
		HashMap<String, EndpointUrls> env = new HashMap<>();
	
		env.put("production", buildProduction());
		env.put("uat", buildUat());

		return env;
	}

	/**
	 * The returned name is one of the keys that getEnvironments puts into its map.
	 */
	public static String getDefaultEnvironmentName() {
		return "production";
	}
	
	private static EndpointUrls buildProduction() {
		EndpointUrls endPoints = new EndpointUrls();
		endPoints.apiUrl = "https://api.insurer.example";
		endPoints.authUrl = "https://auth.insurer.example";
		endPoints.updateUrl = "https://update.insurer.example";
		return endPoints;
	}
	
	private static EndpointUrls buildUat() {
		EndpointUrls endPoints = new EndpointUrls();
		endPoints.apiUrl = "https://api.insurer-test.example";
		endPoints.authUrl = "https://auth.insurer-test.example";
		endPoints.updateUrl = "https://update.insurer-test.example";
		return endPoints;
	}

}
