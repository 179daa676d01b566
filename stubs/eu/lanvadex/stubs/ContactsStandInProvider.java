// Stand-in for the phone's contacts provider (the host's, not rebuilt here): answers ContactsContract's
// e-mail queries with the rows that a test or a try put in it. Register it under ContactsContract.AUTHORITY.
package eu.lanvadex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds e-mail rows from addEmail in a shared list and returns them as query results.
 */
public class ContactsStandInProvider extends ContentProvider {

    private static final List<String[]> sEmails = new ArrayList<String[]>();

    /**
     * Adds one e-mail address of a contact.
     */
    public static synchronized void addEmail(long contactId, String displayName, String address) {
        sEmails.add(new String[]{String.valueOf(contactId), displayName, address});
    }

    public static synchronized void clear() {
        sEmails.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike Android's contacts provider, this ignores the URI, selection, arguments and sort
        // order and returns every stored row.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int row = 0; row < sEmails.size(); row++) {
            String[] email = sEmails.get(row);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                if (column.equals(ContactsContract.Data._ID))
                    values[i] = row + 1;
                else if (column.equals(ContactsContract.Data.CONTACT_ID))
                    values[i] = email[0];
                else if (column.equals(ContactsContract.Contacts.DISPLAY_NAME))
                    values[i] = email[1];
                else if (column.equals(ContactsContract.CommonDataKinds.Email.ADDRESS))
                    values[i] = email[2];
                else if (column.equals(ContactsContract.Data.MIMETYPE))
                    values[i] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.CommonDataKinds.Email.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's contacts provider accepts writes; this stub throws instead.
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
