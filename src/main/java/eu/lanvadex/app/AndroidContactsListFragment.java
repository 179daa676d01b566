/*
 * Shows the device's contacts that have an e-mail address as one selectable row per person, loaded
 * in the background by a CursorLoader over the e-mail data table. onLoadFinished groups the
 * cursor's one-row-per-address results into ContactRow objects in mContacts, and the inner adapter
 * reads those for each list row. A tap flips a row's selected flag and hands all of that person's
 * addresses to the hosting activity, which must be a ShareActivity because of the cast in
 * onItemClick.
 */
package eu.lanvadex.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.lanvadex.app.dao.ShareContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The address-book tab of ShareActivity: one row a contact with e-mail, selecting all of that
 * person's addresses at once.
 */
public class AndroidContactsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Loader id; it only has to be unique within this fragment's LoaderManager.
     */
    private static final int LOADER_ANDROID_CONTACTS = 1;

    /**
     * Column order matters: onLoadFinished reads index 0 as the contact id, 1 as the display name
     * and 2 as the address.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.ADDRESS
    };

    /**
     * One person in the list; emails is keyed by address, so the same address listed twice for one
     * contact ends up as a single ShareContact.
     */
    private class ContactRow {
        String name;
        boolean selected;
        HashMap<String, ShareContact> emails = new HashMap<String, ShareContact>();
    }

    private final List<ContactRow> mContacts = new ArrayList<ContactRow>();
    private ContactsAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ContactsAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        // Started only after the adapter is set, because onLoadFinished calls
        // mAdapter.notifyDataSetChanged.
        getLoaderManager().initLoader(LOADER_ANDROID_CONTACTS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come sorted by display name, so people arrive in name order and each person's
        // addresses arrive together.
        return new CursorLoader(getActivity(),
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION,
                LanvaDexFriendsFragment.SELECTION,
                null,
                ContactsContract.Contacts.DISPLAY_NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // LinkedHashMap keeps first-seen order, so the name sort from the query survives the
        // grouping; e.g. rows (7, a@x), (7, b@x), (9, c@x) give two ContactRows, and the first one
        // holds two addresses.
        Map<Long, ContactRow> rows = new LinkedHashMap<Long, ContactRow>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long contactId = cursor.getLong(0);
            ContactRow row = rows.get(contactId);
            if (row == null) {
                row = new ContactRow();
                // Only the first row of a contact sets the name, and each address copies it.
                row.name = cursor.getString(1);
                rows.put(contactId, row);
            }
            ShareContact contact = new ShareContact();
            contact.name = row.name;
            contact.email = cursor.getString(2);
            contact.type = "email";
            row.emails.put(contact.email, contact);
        }
        // The list is rebuilt from scratch on every load, so rows from the previous cursor are
        // replaced rather than merged.
        mContacts.clear();
        mContacts.addAll(rows.values());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactRow row = mContacts.get(position);
        // The whole address map goes to the activity together with the new state, so selecting a
        // person adds or removes all of their addresses at once.
        row.selected = !row.selected;
        ((ShareActivity) getActivity()).setContactSelected(row.emails, row.selected);
        // Redraws the list so the row's check icon follows the new flag.
        mAdapter.notifyDataSetChanged();
    }

    private class ContactsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        ContactsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they don't identify a person once the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, and both the name and the icon are set below on every call so
            // that a reused row never shows another person's state.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.fragment_android_contacts_list_item, parent, false);
            ContactRow row = mContacts.get(position);
            ((TextView) convertView.findViewById(R.id.android_contact_name)).setText(row.name);
            ((ImageView) convertView.findViewById(R.id.android_contact_checkbox))
                    .setImageResource(row.selected ? R.drawable.icon_check_selected : R.drawable.icon_check);
            return convertView;
        }
    }
}
