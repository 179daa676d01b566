/*
 * Collects two sets of contact identifiers, SHA-1 hashes of Facebook friend ids and of
 * address-book email addresses, and sends them to the LanvaDex service. It then shows the matches
 * as a list the user can tick. The Facebook request and the contacts CursorLoader run
 * asynchronously; each sets its own loaded flag, and the one that finishes while the other's flag
 * is already set calls getLanvaDexFriendsList. Both sources fill mHashedContacts, keyed by hash,
 * which success then reads to turn server matches into rows grouped by name. Tapping a row flips
 * its contact's selection and reports it to the hosting ShareActivity.
 */
package eu.lanvadex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import eu.lanvadex.app.dao.LanvaDexContactsResponse;
import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.dao.ShareContact;
import eu.lanvadex.app.util.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class LanvaDexFriendsFragment extends ListFragment implements
		retrofit.Callback<LanvaDexContactsResponse>, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Keeps only email data rows whose address is not empty; the loader passes no selection
	 * arguments, so this string is the whole filter.
	 */
	final static String SELECTION = ContactsContract.CommonDataKinds.Email.ADDRESS + " <> '' AND " +
            ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
	/**
	 * Comma-separated hash lists sent to the service; onCreate sets both to empty strings, so a
	 * source that yields nothing still sends "".
	 */
	String facebookContacts = null;
	String emailContacts = null;
	/**
	 * Completion gates for the two sources; either one may finish first.
	 */
	private boolean areFacebookContactsLoaded = false;
	private boolean areEmailContactsLoaded = false;
	
	private PuzzlexService mPuzzleService;
	/**
	 * One map per displayed row, keyed by contact type ("email" or "facebook"), so a row can hold
	 * one entry of each type.
	 */
	private List<HashMap<String,ShareContact>> mLanvaDexContacts;
	/**
	 * Display name mapped to every matched hash with that name, which lets a Facebook friend and
	 * an email contact with the same name share one row.
	 */
	private HashMap<String, List<String>> mUniqueContacts;
	/**
	 * Hash mapped to the contact built locally from either source; success uses it to turn server
	 * matches back into names and types.
	 */
	private HashMap<String,ShareContact> mHashedContacts;
	private HashMap<String,Boolean> mSelectedContactsHashes;
	private AwesomeAdapter mAdapter;
	/**
	 * mLoaded becomes true after success or failure; onResume uses it with mUserHasLanvaDexFriends
	 * to restore the spinner and the empty message.
	 */
	private boolean mUserHasLanvaDexFriends = false;
	private boolean mLoaded = false;
	private static final String TAG = "LanvaDexFriendsFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i("3) PicaappfriendsFragment", "before super");
		
		super.onCreate(savedInstanceState);
		// The retained instance keeps the lists and flags across activity recreation, so the
		// contacts are not fetched again.
		setRetainInstance(true);
		
		Log.i("4) PicaappfriendsFragment", "onCreate");

		mAdapter = new AwesomeAdapter(getActivity());
		emailContacts = "";
		facebookContacts = "";
		mLanvaDexContacts = new ArrayList<HashMap<String,ShareContact>>();
		mPuzzleService = PuzzlexServiceFactory.createService(getActivity());

		// processBitmap receives the avatar_url passed to loadImage in getView and scales it to a
		// square of the loader's image size.
		mImageLoader = new ImageLoader(getActivity(),
				LanvaDexUtils.getListPreferredItemHeight(getActivity())) {

			@Override
			protected Bitmap processBitmap(Object data) {
				return loadAvatarResizedImage((String) data, getImageSize());
			}
		};
		mImageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
		mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);
	}

	private void retrieveFacebookContacts() {
		// Once loaded, later calls from onActivityCreated do nothing.
		if (!areFacebookContactsLoaded) {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				if (mHashedContacts == null)
					mHashedContacts = new HashMap<String, ShareContact>();

				Request friendsRequest = Request.newMyFriendsRequest(session,
						new Request.GraphUserListCallback() {

							public void onCompleted(List<GraphUser> users,
									Response response) {
								StringBuilder sb = new StringBuilder();
								// A null list means the request failed; facebookContacts stays "",
								// but the flag below is still set so the email side is not
								// blocked.
								if (users == null) {
									Toast.makeText(
											getActivity(),
											getString(R.string.error_connection_lost),
											Toast.LENGTH_SHORT).show();
								} else {
									for (int i = 0; i < users.size(); i++) {
										GraphUser lanvadexUser = users.get(i);
										String id = LanvaDexUtils.getHashedString("SHA-1",lanvadexUser.getId());
										ShareContact sc = new ShareContact();
										sc.hash = id;
										sc.name = lanvadexUser.getName();
										sc.facebook_id = lanvadexUser.getId();
										sc.type = "facebook";
										mHashedContacts.put(sc.hash, sc);
										// Puts the separator before every id except the first, so
										// hashes h1 and h2 give "h1,h2".
										if (i > 0) {
											sb.append(",");
										}
										sb.append(id);
									}
									facebookContacts = sb.toString();
								}
								areFacebookContactsLoaded = true;
								if (areEmailContactsLoaded)
									getLanvaDexFriendsList();
							}

						});

				Bundle params = new Bundle();
				params.putString("fields", "id, name");
				friendsRequest.setParameters(params);
				friendsRequest.executeAsync();
			} else {
				// With no open session the Facebook side counts as loaded with an empty list, so
				// only email hashes are sent.
				areFacebookContactsLoaded = true;
			}
		}
	}

	private Bitmap loadAvatarResizedImage(String imagePath, int width) {
		Bitmap resizedBitmap = null;
		// getResources needs an attached fragment; when detached, null is returned.
		if (isAdded() && getActivity() != null) {
			Bitmap preSizedImage = LanvaDexUtils.loadBitmap(imagePath, getResources());
			resizedBitmap = LanvaDexUtils.getResizedBitmap(preSizedImage,width,width);
		}
		return resizedBitmap;
	}

	public void onResume() {
		super.onResume();
		// The view may have been recreated after loading ended, so its visibility is rebuilt from
		// the stored flags.
		toggleProgress(!mLoaded);
		toggleNoFriendsMessage(mLoaded && !mUserHasLanvaDexFriends);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
		// Facebook is started before the loader, so when there is no session its flag is already
		// true by the time the email results arrive.
		retrieveFacebookContacts();
		
		getLoaderManager().initLoader(LOADER_LANVADEX_FRIENDS, null, this);
	}
	
	private class AwesomeAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AwesomeAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (mLanvaDexContacts == null)?0:mLanvaDexContacts.size();
		}

		@Override
		public Object getItem(int position) {
			// Each item is a whole row map, not a single contact.
			return (getCount() > 0)?mLanvaDexContacts.get(position)
					:null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, so every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = null;
			if (mLanvaDexContacts == null) {
				v = null;
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.fragment_lanvadex_list_item, parent, false);
					holder = new ViewHolder();
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.lanvadex_friend_avatar);
					holder.name = (TextView) convertView
							.findViewById(R.id.lanvadex_friend_name);
					holder.checkbox = (ImageView) convertView
							.findViewById(R.id.lanvadex_friend_checkbox);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				HashMap<String, ShareContact> scMap = mLanvaDexContacts
						.get(position);

				// Every entry in the map is a LanvaDex user, so the email entry is shown when
				// present, otherwise the Facebook one.
				ShareContact sc = scMap.get("email");
				if (sc == null || (sc != null && !sc.lanvadex_user))
					sc = scMap.get("facebook");

				// The entry chosen above supplies the name, avatar and check state.
				holder.name.setText(sc.name);
				mImageLoader.loadImage(sc.avatar_url, holder.avatar);
				Boolean selected = sc.selected;
				holder.checkbox
						.setImageResource((selected) ? R.drawable.icon_check_selected
								: R.drawable.icon_check);
				v = convertView;
			}
			return v;
		}

		public class ViewHolder {
			ImageView avatar;
			TextView name;
			ImageView checkbox;
			Long contactId;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lanvadex_list, container, false);
	}

    @Override
    public void success(LanvaDexContactsResponse pcResponse, retrofit.client.Response response) { 
                
        // Once the fragment has left its activity there is no screen to fill.
        if (getActivity() == null)
            return;
    	// Created once and kept, so a later response adds to the same groups.
    	if(mUniqueContacts==null)
    		mUniqueContacts = new HashMap<String,List<String>>();
    	
    	for(ShareContact sc : pcResponse.matches){
           	String hash = sc.hash;
        	// The server returns only hashes; the local contact for that hash is marked as a
        	// LanvaDex user and given the server's avatar and id.
        	ShareContact contact = mHashedContacts.get(hash);
        	contact.avatar_url = sc.avatar_url;
        	contact.lanvadex_user = true;
        	contact.id = sc.id;
        	
        	List<String> hashList = mUniqueContacts.get(contact.name);        	
        	
        	if(hashList==null){
        		hashList = new ArrayList<String>();
        		hashList.add(contact.hash);
        	}
        	else{
        		// Validate if hash already exists in the lists
        		boolean hashAlreadyExists = false;
        		int hashCount =0;
        		// Linear scan that stops at the first equal hash, so a hash appears at most once
        		// per name.
        		while((!hashAlreadyExists)&&(hashCount<hashList.size())){
					hashAlreadyExists = hashList.get(hashCount).equals(contact.hash);
					hashCount++;
        		}
        		if(!hashAlreadyExists)
        			hashList.add(contact.hash);
        	}
        	
        	SharedPreferences sp = getActivity().getSharedPreferences("lanvadex", Context.MODE_PRIVATE);
    		String userid = sp.getString("userid", "");
        	
    		// does not add the details for the user
        	if(!userid.equals("") && !userid.equals(contact.id)) 
        		mUniqueContacts.put(contact.name, hashList);
        }
              
        // Builds one row per name from its LanvaDex entries. For "Ana" with Facebook hash h1 and
        // email hash h2, the row is {facebook: h1's contact, email: h2's contact}. A second entry
        // of the same type replaces the first.
        Iterator it = mUniqueContacts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            List<String> scHashes = (List<String>)pairs.getValue();
            
            HashMap<String, ShareContact> sc = new HashMap<String,ShareContact>();
            for(int i=0; i<scHashes.size();i++){
            	ShareContact scAux = mHashedContacts.get(scHashes.get(i));
            	
            	if(scAux.lanvadex_user)
            		sc.put(scAux.type, scAux);

            }
            mLanvaDexContacts.add(sc); 	
        }
                 
		// Rows are grouped by name, so the Facebook name is used when present and the email name
		// otherwise, giving an alphabetical order by display name.
		Collections.sort(mLanvaDexContacts, new Comparator<HashMap<String,ShareContact>>(){
			@Override
			public int compare(HashMap<String, ShareContact> lhs,
					HashMap<String, ShareContact> rhs) {
				
	            ShareContact sc1 = lhs.get("facebook");
	            if(sc1==null) sc1 = lhs.get("email");

	            ShareContact sc2 = rhs.get("facebook");
	            if(sc2==null) sc2 = rhs.get("email");
	            
				String comp1 = sc1.name;
	            String comp2 = sc2.name;
                return comp1.compareTo(comp2);
			}
		});
		toggleProgress(false);
		// mUserHasLanvaDexFriends is only ever set to true here, never reset.
		if (mLanvaDexContacts.size() > 0)
			mUserHasLanvaDexFriends = true;
		toggleNoFriendsMessage(!mUserHasLanvaDexFriends);
		mLoaded = true;
		mAdapter.notifyDataSetChanged();
    }
	
    private void toggleProgress(boolean inProgress) {
		// getView is null before onCreateView and after the view is destroyed; the change is then
		// skipped and onResume applies it later.
		View v = getView();
		if (v != null) {
			View progress = v.findViewById(R.id.lanvadex_progress);
			if (progress != null)
				progress.setVisibility((inProgress) ? View.VISIBLE : View.GONE);
		}
	}

	private void toggleNoFriendsMessage(boolean noFriends) {
		View v = getView();
		if (v != null) {
			View noFriendsMessage = v.findViewById(R.id.lanvadex_no_friends);
			if (noFriendsMessage != null)
				noFriendsMessage
						.setVisibility((noFriends) ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void failure(RetrofitError error) {
		// A server response shows the no-friends message, while no response shows a connection
		// toast. The spinner is hidden either way, and mLoaded keeps it hidden on resume.
		if (getActivity() == null)
			return;
		// Only an error with an HTTP response has a body to log.
		if (error != null && error.getResponse() != null) {
			Log.d(TAG, "error");
			try {
				String errorString = LanvaDexUtils.getBodyString(error.getResponse());
				Log.e(TAG, "error="+ errorString);
			} catch (IOException e) {
				Log.e(TAG, "error="+ e.getMessage());
			}
			toggleNoFriendsMessage(true);
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.error_connection_lost),
					Toast.LENGTH_SHORT).show();
		}
		toggleProgress(false);
		mLoaded = true;
	}

	/**
	 * This fragment is the Retrofit callback, so the reply arrives in success or failure.
	 */
	private void getLanvaDexFriendsList() {
		mPuzzleService.getLanvaDexUsers(this.emailContacts,
					this.facebookContacts, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		HashMap<String, ShareContact> scMap = mLanvaDexContacts.get(position);

		// Uses the same rule as getView, so the entry toggled is the one whose check mark is
		// shown.
		ShareContact sc = scMap.get("email");
		
		if (sc == null || (sc != null && !sc.lanvadex_user))
			sc = scMap.get("facebook");
		
		// The selection lives on the ShareContact itself, so the notify below redraws the check
		// mark from it.
		sc.selected = !sc.selected;
		((ShareActivity) getActivity()).setContactSelected(sc, sc.selected);

		mAdapter.notifyDataSetChanged();
	}
	
	private ImageLoader mImageLoader;
	/**
	 * Loader id checked in onCreateLoader and onLoadFinished.
	 */
	private final int LOADER_LANVADEX_FRIENDS = 0;
	
	/**
	 * Column positions in PROJECTION; they must follow its order. Only NAME and EMAIL are read.
	 */
	private final int ID = 0;
	private final int NAME = 1;
	private final int PHOTO_ID = 2;
	private final int EMAIL = 3;
	private final int CONTACT_ID = 4;
	
	private final String[] PROJECTION = new String[]{
        ContactsContract.Data._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.CommonDataKinds.Email.ADDRESS,
        ContactsContract.Data.CONTACT_ID
	};

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader = null;
		// Any other id yields a null loader.
		switch(loaderId){
		case LOADER_LANVADEX_FRIENDS:
			loader = new CursorLoader(
                    getActivity(), 
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
                    PROJECTION,                       // Projection
                    SELECTION, 
                    null, 
                    null);
		
			break;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {		

        // The flag makes a redelivered cursor, for example after a contacts change, be ignored
        // once the hashes have been built.
        if(loader.getId()==LOADER_LANVADEX_FRIENDS&&!areEmailContactsLoaded){

			StringBuilder sb = new StringBuilder();
			
			if (mHashedContacts == null)
				mHashedContacts = new HashMap<String, ShareContact>();

			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and emailContacts stays "".
			returnCursor.moveToFirst();
			while (!returnCursor.isAfterLast()) {
				String name = returnCursor.getString(NAME);
				String email = returnCursor.getString(EMAIL);
				String id = LanvaDexUtils.getHashedString("SHA-1",email);
				
				ShareContact sc = new ShareContact();
				sc.hash = id;
				sc.name = name;
				sc.email = email;
				sc.type = "email";
				mHashedContacts.put(sc.hash, sc);
				sb.append(id);
				// Every hash gets a trailing comma; the last one is cut below, so "a,b," becomes
				// "a,b".
				sb.append(",");
				
				returnCursor.moveToNext();
			}
        	
			emailContacts = sb.toString();
			if (emailContacts.length() > 0)
				emailContacts = emailContacts.substring(0, emailContacts.length() - 1);
			
			areEmailContactsLoaded = true;
			
			if (areFacebookContactsLoaded)
				getLanvaDexFriendsList();
			
        }
	}

	/**
	 * No cursor is kept after onLoadFinished, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

}
