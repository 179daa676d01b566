/*
 * Lets the user pick contacts on three tabs (app friends, Facebook friends, address book) and
 * sends the puzzle URL from the launching intent, together with the picked contacts, to the puzzle
 * service. The action bar tabs and the ViewPager follow each other through two listeners. Every
 * tab's selection changes go through setContactSelected, which keeps one shared set of contacts
 * and a counter shown on screen. Facebook session changes reach onSessionStateChange through the
 * UiLifecycleHelper, which gets each lifecycle call forwarded. The share request reports back
 * through this activity's own Retrofit success and failure methods.
 */
package eu.lanvadex.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.dao.ShareContact;
import eu.lanvadex.app.startup.FacebookNotConnectedFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the Retrofit callback so that onShare can pass the activity itself as the listener
 * for the share request.
 */
public class ShareActivity extends ActionBarActivity implements retrofit.Callback<Response> {

	private static final String TAG = "ShareActivity";

	/**
	 * Page indices; they must match both the order in which tabs are added in
	 * regenerateShareLayout and the cases in SharePagerAdapter.getItem.
	 */
	private static final int TAB_PIC_APP_CONTACTS = 0;
	private static final int TAB_FACEBOOK_CONTACTS = 1;
	private static final int TAB_ADDRESS_BOOK_CONTACTS = 2;

    private PuzzlexService mPuzzleService = null;

    SharePagerAdapter adapter;
    public ViewPager pager;

	private Fragment mFacebookFragment;

    private UiLifecycleHelper uiHelper;
    
	/**
	 * Contacts to send on share; duplicates are decided by ShareContact's equals and hashCode.
	 */
	private HashSet<ShareContact> mSelectedContacts = new HashSet<ShareContact>(); 
	
    public Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	ShareActivity.this.onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Shown in the count label and passed to the success screen; it changes only when incrCount is
     * true, so it can differ from the set's size.
     */
    private int nbSelectedContacts;
    
	/**
	 * When the session opens while the not-connected fragment fills the Facebook tab, that
	 * fragment is removed and the adapter is told its data changed, so the pager asks
	 * getItemPosition and rebuilds the page.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			if (mFacebookFragment instanceof FacebookNotConnectedFragment) {
				// If the user happens to log in while on the not connected fragment
				getSupportFragmentManager()
					.beginTransaction()
					.remove(mFacebookFragment)
					.commit();
				// Must be assigned before notifyDataSetChanged: getItemPosition returns
				// POSITION_NONE for the old fragment only once this field holds a
				// FriendPickerFragment.
				mFacebookFragment = adapter.getFacebookFragment();

				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Builds the layout first, because setContactSelected and toggleProgressOverlay look up
		// views from it.
		regenerateShareLayout();

		mPuzzleService = PuzzlexServiceFactory.createService(this);
		
	    uiHelper = new UiLifecycleHelper(this, callback);
	    // The helper needs onCreate, onResume, onPause, onSaveInstanceState, onActivityResult and
	    // onDestroy forwarded to track the Facebook session.
	    uiHelper.onCreate(savedInstanceState);		
	}
	
	// Public callback methods.
	public void toggleProgressOverlay(boolean bShow) {
		Log.v(TAG, "CreatePuzzleFragment.toggleProgressOverlay(): " + bShow);
		findViewById(R.id.share_progressOverlay).setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	// Helper methods.
	private void regenerateShareLayout() {
		setContentView(R.layout.activity_share);
		
        // Instantiate a ViewPager and a PagerAdapter.
        pager = (ViewPager) findViewById(R.id.pagerView);
        adapter = new SharePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		// A transparent drawable hides the app icon while the up arrow stays visible.
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		// Selecting a tab moves the pager to the page at the same position; the page-change
		// listener below does the reverse.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

		};
		View view = createTabView(R.drawable.icon_share_lanvadex, getResources().getColor(R.color.actionbar_tab_lanvadex));  
		// Tabs are added in the order app, Facebook, address book, matching the TAB_ constants.
		actionBar.addTab(actionBar.newTab().setTabListener(tabListener).setCustomView(view));  
		view = createTabView(R.drawable.icon_share_facebook, getResources().getColor(R.color.actionbar_tab_facebook));  
		actionBar.addTab(actionBar.newTab().setTabListener(tabListener).setCustomView(view));  
		view = createTabView(R.drawable.icon_share_contacts, getResources().getColor(R.color.actionbar_tab_address));  
		actionBar.addTab(actionBar.newTab().setTabListener(tabListener).setCustomView(view));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Keeps the selected tab in step when the user swipes between pages.
				actionBar.setSelectedNavigationItem(index);
			}
		});	
	}
	// Action handler methods.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish(); // same behavior as back press
		}
		// Returns false even after handling home.
		return false;
	}
	
	// Helper helper methods.
	private View createTabView(int iconDrawableResourceId, int color){
	    // Inflated with no parent, so layout params are set explicitly below.
	    LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.share_tab, null, false);
	    assert layout != null;
	    layout.setBackgroundColor(color);

	    ImageView icon = (ImageView)layout.findViewById(R.id.share_tab_icon);
	    icon.setImageResource(iconDrawableResourceId);

	    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    return layout;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the overlay if the activity is torn down while a share request is in flight.
		toggleProgressOverlay(false);
		uiHelper.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

	    uiHelper.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	    uiHelper.onSaveInstanceState(bundle);
	}
	
	/**
	 * Only the first entry may change the counter; for three newly added contacts the set grows by
	 * three but the count rises by at most one.
	 */
	public void setContactSelected(HashMap<String,ShareContact> contacts, boolean selected) {
		int nbContacts = 0;
		for (HashMap.Entry<String, ShareContact> pair: contacts.entrySet()) {
			ShareContact c = pair.getValue();
			setContactSelected(c, selected, nbContacts == 0);
			nbContacts++;
		}
	}
	
	
	public void setContactSelected(ShareContact contact, boolean selected) {
		setContactSelected(contact, selected, true);
	}
	
	/**
	 * The set reports whether anything changed, so adding a contact that is already selected, or
	 * removing one that is absent, leaves the counter as it is.
	 */
	public void setContactSelected(ShareContact contact, boolean selected, boolean incrCount) {
		if (selected) {
			boolean newEntry = this.mSelectedContacts.add(contact);
			if (incrCount && newEntry)
				nbSelectedContacts++;
		}
		else {
			boolean delEntry = this.mSelectedContacts.remove(contact);
			if (incrCount && delEntry)
				nbSelectedContacts--;
		}
		
		TextView contactsCountTV = (TextView)findViewById(R.id.selectedContactsCount);
		// For example, a count of 0 shows "No contacts selected", 1 shows "1 contact selected",
		// and 4 shows "4 contacts selected".
		if (nbSelectedContacts == 0)
			contactsCountTV.setText("No contacts selected");
		else if (nbSelectedContacts == 1)
			contactsCountTV.setText("1 contact selected");
		else
			contactsCountTV.setText(nbSelectedContacts + " contacts selected");
	}
	
    public void onShare(View view) {
    	Log.v(TAG, "onShare(): Selected contacts: "+ this.mSelectedContacts);
    	// Copies the set into a list, the form sharePuzzle takes.
    	List<ShareContact> selectedContacts = new ArrayList<ShareContact>(this.mSelectedContacts);
    	String puzzleURL = getIntent().getStringExtra("puzzleURL");

    	mPuzzleService.sharePuzzle(puzzleURL, selectedContacts, this);
    	// The overlay is hidden again in failure; success opens the success screen instead.
    	toggleProgressOverlay(true);
    }
    
    private class SharePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Holds every Facebook friend ever selected, keyed by Facebook id; entries are never
		 * removed, and mSelectedFacebookIds marks which of them are selected now.
		 */
		private Map<String, ShareContact> mFacebookFriendsSelected = new HashMap<String, ShareContact>();
    	private Map<String, Boolean> mSelectedFacebookIds = new HashMap<String, Boolean>();
    	
        public SharePagerAdapter(FragmentManager fm) {
            super(fm);
            Log.i("1) SharepagerAdapter", "LAUNCHED");
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;

        	switch (position) {
        	case TAB_PIC_APP_CONTACTS:
        		Log.i("2) SharepagerAdapter: PicaappfriendsFragment", "Tab LAUNCHED");
        		fragment = getLanvaDexFriendsFragment();
        		break;
        	case TAB_FACEBOOK_CONTACTS:
        	   	// Facebook Friends
                Session session = Session.getActiveSession();
        		// With no open session the tab shows a prompt to connect instead of the friend
        		// picker.
        		if (session != null && session.isOpened()) {
        			mFacebookFragment = getFacebookFragment();
        		}
        		else {
        			mFacebookFragment = getFacebookNotConnectedFragment();
        		}
        		fragment = mFacebookFragment;
        		break;
            case TAB_ADDRESS_BOOK_CONTACTS:
        		fragment = getAndroidFragment();
        		break;
            default:
            	Log.e(TAG, "getItem() cannot find a fragment for position == " + position);
            	break;
            }
            return fragment;
        }

		@Override
		public int getItemPosition(Object object) {
			// Only a not-connected fragment that has since been replaced by the picker is reported
			// as gone; every other page stays where it is.
			if (object instanceof FacebookNotConnectedFragment) {
				if (mFacebookFragment instanceof FriendPickerFragment)
					return POSITION_NONE;
			}
			return POSITION_UNCHANGED;
		}

      

        private Fragment getAndroidFragment() {
        	return new AndroidContactsListFragment();
        }

        private Fragment getFacebookFragment() {
            FriendPickerFragment fragment = new FriendPickerFragment() {
                @Override
                public void onStart() {
                    super.onStart();
                    // Loads the friend list each time the picker starts.
                    loadData(false);
                }
            };
            
            fragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
				
				@Override
				public void onSelectionChanged(PickerFragment<?> p) {
					// Marks every known id unselected, marks the picker's current selection
					// selected, then sends every known contact to setContactSelected. For example,
					// going from {A, B} to {B, C} removes A, leaves B unchanged and adds C.
					FriendPickerFragment friendFragment = (FriendPickerFragment)p;
					// resets the selection
					for (HashMap.Entry<String, Boolean> pair: mSelectedFacebookIds.entrySet()) {
						mSelectedFacebookIds.put(pair.getKey(), false);
					}
					// Find the selected entries
					int nbFriends = friendFragment.getSelection().size();
					if (nbFriends > 0) { 
						for (GraphUser friend : friendFragment.getSelection()) {
							// Reuses the stored object for a friend seen before, so later removal
							// from mSelectedContacts works with the same instance.
							ShareContact contact = mFacebookFriendsSelected.get(friend.getId());
							
							// Sets the information
							if (contact == null)
								contact = new ShareContact();
							contact.facebook_id = friend.getId();
							contact.name = friend.getName();
							contact.type = "facebook";

							mFacebookFriendsSelected.put(contact.facebook_id, contact);
							mSelectedFacebookIds.put(contact.facebook_id, true);
						}
					}
					Log.v(TAG, "Selection changed to: " + String.valueOf(mFacebookFriendsSelected));
					
					// Synchronizes the state of the contacts in the screen
					for (HashMap.Entry<String, ShareContact> pair: mFacebookFriendsSelected.entrySet()) {
						ShareContact c = pair.getValue();						
						// Both maps get the same keys at the same time, so this lookup never
						// misses.
						boolean selected = mSelectedFacebookIds.get(c.facebook_id);
						// Uses the overload with incrCount true, so each change moves the counter
						// by one.
						setContactSelected(c, selected);
					}
				}
			});
            
            // Hides the picker's own title bar, since the action bar tabs already label the page.
            fragment.setShowTitleBar(false);
            return fragment;
        }
        

		/* Returns whether the Facebook friend with this id was already selected */
		private boolean isContactSelected(String uniqueName) {
			return mFacebookFriendsSelected.containsKey(uniqueName);
		}

		public Fragment getLanvaDexFriendsFragment() {
        	return new LanvaDexFriendsFragment();
        }
        
        public Fragment getFacebookNotConnectedFragment() {
        	return new FacebookNotConnectedFragment();
        }

        @Override
        public int getCount() {
            // One page for each TAB_ constant.
            return 3;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, String.format("onActivityResult(): %d %d", requestCode, resultCode));
    	// The share result leads to the success screen; returning from the success screen leads to
    	// the dashboard with the back stack cleared.
    	if (requestCode == LanvaDexUtils.ACTION_SHARE_PUZZLE)
    		LanvaDexUtils.showSuccessScreen(this, nbSelectedContacts);
    	else if (requestCode == LanvaDexUtils.ACTION_SUCCESS)
    		LanvaDexUtils.showDashboardAndClearStack(this);
		super.onActivityResult(requestCode, resultCode, data);

        // Passes results on to the helper so Facebook login results reach the session.
        uiHelper.onActivityResult(requestCode, resultCode, data);
	}




	@Override
	public void success(Response t, Response response) {
		Log.d(TAG, "success()");
		
		// Passes the counter, not the size of the selected set, to the success screen.
		LanvaDexUtils.showSuccessScreen(this, nbSelectedContacts);
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		// No response at all is reported as a lost connection.
		if(retrofitError == null || retrofitError.getResponse() == null) {
			Toast.makeText(ShareActivity.this, getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();	
		} else {
			String body;
			try {
				// If reading the error body fails, the exception message is shown in the toast
				// instead.
				body = LanvaDexUtils.getBodyString(retrofitError.getResponse());
				Log.d(TAG, body);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				body = e.getMessage();
			}
			Toast.makeText(ShareActivity.this, "Couldn't share puzzle: " + body, Toast.LENGTH_SHORT).show();		
		}
		toggleProgressOverlay(false);
	}
}
