/*
 * Checks that Contacts.importContacts turns the rows of the contacts provider into one ContactInfo
 * per lookup key, with phone numbers and e-mail addresses kept apart by MIME type. HostContacts is
 * registered under the contacts authority and serves fixed rows sorted by lookup key. Its static
 * available flag makes query return null, and the test expects importContacts to pass that on as a
 * null result.
 */
package me.telnoro.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * The host's contacts provider: serves Data rows sorted by lookup key, or no cursor. Phone
     * numbers and e-mail addresses share the column data1.
     */
    public static class HostContacts extends ContentProvider {
        /**
         * Static, so the flag set in the test is what the provider Robolectric creates will see.
         */
        static boolean available = true;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!available) {
                return null;
            }
            // The cursor takes the caller's projection as its columns; each row below has five
            // values, and MatrixCursor accepts a row only if its length equals the number of
            // columns, so the import must ask for exactly five columns in this order.
            MatrixCursor rows = new MatrixCursor(projection);
            // Ann's rows mix phones and an e-mail under the same key k1, so grouping must follow
            // the key and not the kind of each row.
            rows.addRow(new Object[] {"k1", "Ann", Phone.CONTENT_ITEM_TYPE, "+100", "+100"});
            rows.addRow(new Object[] {"k1", "Ann", Email.CONTENT_ITEM_TYPE, "ann@example.test", "ann@example.test"});
            rows.addRow(new Object[] {"k1", "Ann", Phone.CONTENT_ITEM_TYPE, "+101", "+101"});
            // Bob has only an e-mail, so his contact must come out with an empty array of phone
            // numbers.
            rows.addRow(new Object[] {"k2", "Bob", Email.CONTENT_ITEM_TYPE, "bob@example.test", "bob@example.test"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void importsOneContactPerLookupKey() {
        TelnoroActivityTest.launch();
        Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        HostContacts.available = true;

        Object[] contacts = Contacts.importContacts();
        // Four rows and two lookup keys give two contacts, in key order.
        assertEquals(2, contacts.length);
        ContactInfo ann = (ContactInfo) contacts[0];
        assertEquals("Ann", ann.getDisplayName());
        // Phone numbers keep their row order, +100 before +101, although an e-mail row lies
        // between them.
        assertArrayEquals(new Object[] {"+100", "+101"}, ann.getPhoneNumbers());
        assertArrayEquals(new Object[] {"ann@example.test"}, ann.getEmailAddresses());
        ContactInfo bob = (ContactInfo) contacts[1];
        assertEquals("Bob", bob.getDisplayName());
        assertEquals(0, bob.getPhoneNumbers().length);
        assertArrayEquals(new Object[] {"bob@example.test"}, bob.getEmailAddresses());

        HostContacts.available = false;
        // A null cursor from the provider makes the whole import return null, not an empty array.
        assertNull(Contacts.importContacts());
    }
}
