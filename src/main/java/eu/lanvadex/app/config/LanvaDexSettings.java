/*
 * Chooses the backend address and crash-reporting key from the app_mode resource, which is read in
 * the constructor; any mode other than "live" counts as demo.
 */
package eu.lanvadex.app.config;

import android.content.Context;

import eu.lanvadex.app.R;

public class LanvaDexSettings {
	
	private Context context;
	private String CURRENT_CONFIG;
	
	public LanvaDexSettings(Context ctx) {
		this.context = ctx;
		 CURRENT_CONFIG = context.getString(R.string.app_mode);
		
	}
	
	public static LanvaDexSettings getInstance(Context ctx) {
		return new LanvaDexSettings(ctx);
	}
	
	public String getServer() {
		// Live mode gives https with the live host and port; any other mode gives plain http with
		// the demo host and port.
		return CURRENT_CONFIG.equals("live") ?  "https://"+context.getString(R.string.live_server_host)+":"+context.getString(R.string.live_server_port): "http://"+context.getString(R.string.demo_server_host)+":"+context.getString(R.string.demo_server_port);
	}
	
	public String getBugsenseApiKey() {
		return CURRENT_CONFIG.equals("live") ? context.getString(R.string.live_bugsense_api_key):"";
	}
	

}
