/*
 * Starts a BugSense crash-reporting session when the application process starts, and only when the
 * app_mode string resource equals "live", using the key from LanvaDexSettings.
 */
package eu.lanvadex.app.application;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;

import eu.lanvadex.app.R;
import eu.lanvadex.app.config.LanvaDexSettings;

public class LanvadexApplication extends Application {


	public static final String CURRENT_CONFIG = "demo";
	 

    @Override
    public void onCreate() {
        super.onCreate();
       
        if (getString(R.string.app_mode).equals("live")) {
        	 BugSenseHandler.initAndStartSession(this, LanvaDexSettings.getInstance(this).getBugsenseApiKey());
        }
    }
    
     

}
