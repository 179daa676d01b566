package eu.lanvadex.app.dao;

import java.util.List;

/**
 * GSON struct representing feed field of user response.
 */

public class UserPuzzlesFeed {
	/**
	 * GSON leaves either list null if the server omits the key.
	 */
	public List<Puzzle> created;
	public List<PuzzleReceived> received;

}
