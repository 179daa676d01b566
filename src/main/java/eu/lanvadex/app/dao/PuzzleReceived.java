/*
 * GSON struct linking a puzzle to one recipient, its status and its timestamps.
 */
package eu.lanvadex.app.dao;

public class PuzzleReceived {
	public User user;
	public String status;
	public String received_timestamp;
	public String opened_timestamp;
	public String solved_timestamp;
	public Puzzle puzzle;

}
