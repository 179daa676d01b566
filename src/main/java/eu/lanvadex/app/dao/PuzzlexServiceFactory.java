package eu.lanvadex.app.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import eu.lanvadex.app.config.LanvaDexSettings;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Factory class to provide a Retrofit service
 * for communication with the Puzzlex backend.
 */
public class PuzzlexServiceFactory {
	
	private static final String TAG = "PuzzlexServiceFactory";
	
	/**
	 * The identifier of the authentication token stored in
	 * shared preferences.
	 */
	public static final String AUTH_TOKEN_KEY = "AuthToken";
	
	/**
	 * Identifier of the shared preferences to store local
	 * application state data in.
	 */
	private static final String PREFS_NAME = "Config";
	/**
	 * Shared by every service and set on the first createService call; before that, token reads
	 * return "null" and writes are dropped.
	 */
	private static SharedPreferences mPreferences;
	
	/**
	 * Get the authentication token from the preferences.
	 * @return the stored token, or "null" if none is available
	 */
	private static String getAuthToken() {
		// This is the literal string "null", not a null reference, so requests without a token
		// send "Bearer null".
		if (mPreferences == null) {
			Log.e(TAG, "Null preferences in getAuthToken()");
			return "null";
			
		}
		
		return mPreferences.getString(AUTH_TOKEN_KEY, "null");
		
	}
	
	/**
	 * Set the authentication token in the preferences.
	 * This function needs to be called explicitly if a new
	 * token is acquired (e.g. on login or registration).
	 * @param authToken the token to store
	 */
	public static void setAuthToken(String authToken) {
		if (mPreferences == null) {
			Log.e(TAG, "Null preferences in setAuthToken()");
			return;
			
		}
		
		// apply() writes to disk asynchronously, but the in-memory value is updated at once for
		// later requests.
		SharedPreferences.Editor prefs = mPreferences.edit();
		
		try {
			prefs.putString(AUTH_TOKEN_KEY, authToken);
			
		} catch (Exception e) {
			Log.e(TAG, "setAuthToken(): couldn't store token: " + e);
			
		}
		
		prefs.apply();
		
	}
	
	/**
	 * Creates a new Retrofit RestAdapter and returns
	 * the service built from it.
	 */
	public static PuzzlexService createService(Context ctx) {
		// The application context keeps this static field from holding an Activity.
		if (mPreferences == null) {
			mPreferences = ctx.getApplicationContext().getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			
		}
		
		// Define an interceptor to set the auth token in request headers
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "Bearer " + getAuthToken());
                
            }
            
        };

    	// Create and return the RestAdapter
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(LanvaDexSettings.getInstance(ctx).getServer()  + "/api/v1")
			.setRequestInterceptor(requestInterceptor)
			.build();
		
		return restAdapter.create(PuzzlexService.class);
		
	}

}
