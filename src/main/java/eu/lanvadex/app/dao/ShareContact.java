package eu.lanvadex.app.dao;

/**
 * Sent as JSON by sharePuzzle; GSON serializes selected too, since it is not transient.
 */
public class ShareContact {
	public String id;
	public String name;
	public String hash;
	public String email;
	public String avatar_url;
	

	public String facebook_id;
	public boolean lanvadex_user;
	public String type; // "facebook" or "email", MUST be set!

	public boolean selected;
}
