package eu.lanvadex.app.dao;

/**
 * GSON fills these fields by name, so they must match the response keys.
 */
public class AuthenticationResult {
	/**
     * GSON struct representing server-side authentication response.
     */
	public boolean success;
	public String token;
	public User user;

}
