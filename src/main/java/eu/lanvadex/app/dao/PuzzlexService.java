/*
 * Declares the backend HTTP calls for Retrofit, which builds the implementation; paths are
 * relative to the endpoint set when the factory creates the service. Methods that take a Callback
 * return at once and deliver the parsed reply to it, while getPuzzleSync blocks its caller and
 * returns the Puzzle.
 */
package eu.lanvadex.app.dao;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Retrofit client interface for interaction with the Puzzlex server.
 */
public interface PuzzlexService {
	
	// Queries

	@GET("/users/{id}")
	public void getUser(@Path("id") String id, Callback<User> cb);
	
	@GET("/feed")
	void getUsersPuzzles(Callback<UserPuzzlesFeed> cb);
	
	/**
	 * Same path as getPuzzleSync; this form runs asynchronously.
	 */
	@GET("/p/{id}")
	void getPuzzle(@Path("id") String id, Callback<Puzzle> cb);
	
	@GET("/p/{id}")
	Puzzle getPuzzleSync(@Path("id") String id);
	
	/**
	 * Multipart upload that sends the image file and the grid layout as separate parts.
	 */
	@Multipart
	@POST("/p/create/")
	public void createPuzzle(
			@Part("image") TypedFile image,
			@Part("pieces_h") Integer pieces_h,
			@Part("pieces_v") Integer pieces_v,
			@Part("pieces_ordering") List<Integer> pieces_ordering,
			Callback<Puzzle> cb);
	
	/**
	 * The contact list is serialized as the request body; Callback<Response> hands back the raw
	 * response without parsing it.
	 */
	@POST("/p/{id}/share")
	public void sharePuzzle(@Path("id")
							String puzzleId,
							@Body List<ShareContact> contacts,
							Callback<Response> cb);
	
	@FormUrlEncoded
	@POST("/p/{id}/status")
	void setPuzzleStatus(@Path("id") String id,
			@Field("status") String status,
			Callback<Response> cb);
	
	// Authentications
	
	@FormUrlEncoded
	@POST("/auth")
	public void authUser(@Field("email") String email,
			@Field("password") String password,
			Callback<AuthenticationResult> cb);
	
	@FormUrlEncoded
	@POST("/fbauth")
	public void authFbUser(@Field("access_token") String accessToken,
			Callback<AuthenticationResult> cb);
	
	@FormUrlEncoded
	@POST("/users")
	public void registerUser(@Field("name") String name,
			@Field("email") String email,
			@Field("password") String password,
			Callback<RegisterUserResult> cb);
	
	/**
	 * Both lists travel as single form fields, so callers must join each one into a single string.
	 */
	@FormUrlEncoded
	@POST("/contacts/check")
	public void getLanvaDexUsers(@Field("emails") String emails,
			@Field("facebook_ids") String facebook_ids,
			Callback<LanvaDexContactsResponse> cb);
	
	@FormUrlEncoded
	@POST("/gcm/add_device")
	public void addGCMDevicetoServer(@Field("uuid") String uuid,
			@Field("regid") String regid,
			Callback<Response> cb);

}
