package eu.lanvadex.app.dao;

/**
 * GSON struct reused by the auth, registration, feed and share responses.
 */
public class User {
	public String name;
	public String email;
	public String avatar_url;
	public String token; // Only set when user is logged in
	public String id; // The hash of the user in our database

}
