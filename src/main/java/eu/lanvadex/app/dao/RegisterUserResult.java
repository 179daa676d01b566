package eu.lanvadex.app.dao;

import java.util.List;
import java.util.Map;

/**
 * GSON struct; which of error, token and errors is filled depends on success.
 */
public class RegisterUserResult {
	
	/**
     * GSON struct representing registerUser() server-side API call.
     */
	
	public boolean success;
	public User user;
	public String error; // if success is false
	public String token; // if success is true
	public Map<String, List<String>> errors; // Validation errors, if not empty

}
