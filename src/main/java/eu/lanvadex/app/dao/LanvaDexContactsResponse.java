/*
 * GSON struct for the contacts check reply: a success flag plus the matched contacts.
 */
package eu.lanvadex.app.dao;

import java.util.List;

public class LanvaDexContactsResponse {
	public boolean success;
	public List<ShareContact> matches;
}
