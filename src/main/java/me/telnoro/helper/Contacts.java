/*
 * Reads the device's phone and email data rows through the contacts content provider and folds
 * them into one ContactInfo per contact. The query returns rows sorted by lookup key, so all rows
 * of a contact sit next to each other and importContacts can group them in a single pass by
 * watching for a change of key. The content resolver comes from Qt's current activity.
 */
package me.telnoro.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.qtproject.qt.android.QtNative;

public class Contacts {

    private static Cursor getSortedContacts(Activity activity) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Email.ADDRESS};

        // Keeps only phone and email rows; every other kind of contact data is filtered out by the
        // provider.
        String selection = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                " OR " +
                ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

        // Sorting by lookup key is what makes one contact's rows contiguous; without it a contact
        // would be split into several ContactInfo entries.
        String sortOrder = ContactsContract.Data.LOOKUP_KEY + " ASC";

        ContentResolver contentResolver = activity.getContentResolver();

        return contentResolver.query(uri, projection, selection, null, sortOrder);
    }

    public static Object[] importContacts() {

        Cursor contacts = getSortedContacts(QtNative.activity());
        if (contacts == null) {
            // A null cursor means the query could not run, and it is passed on as null rather than
            // as an empty array.
            return null;
        }

        int lookupKeyIdx = contacts.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        int displayNameIdx = contacts.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        int mimetypeIdx = contacts.getColumnIndex(ContactsContract.Data.MIMETYPE);
        int phoneNumberIdx = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int emailAddressIdx = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);

        ContactInfo currentContact = null;
        String lastKey = "";

        // The capacity guesses about two rows per contact, e.g. 10 rows reserve room for 5
        // contacts; the list still grows past that if needed.
        ArrayList<ContactInfo> telnoroContacts = new ArrayList<>(contacts.getCount() / 2);
        while (contacts.moveToNext()) {
            String lookupKey = contacts.getString(lookupKeyIdx);
            // A new key starts a new contact whose name comes from that first row; a null key
            // never equals lastKey, so each row with a null key becomes its own contact.
            if (!lastKey.equals(lookupKey)) {
                currentContact = new ContactInfo(contacts.getString(displayNameIdx));
                telnoroContacts.add(currentContact);
                lastKey = lookupKey;
            }

            String mimetype = contacts.getString(mimetypeIdx);
            boolean phone = mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            boolean email = mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

            if (phone) {
                currentContact.phoneNumbers_.add(contacts.getString(phoneNumberIdx));
            }

            if (email) {
                currentContact.emailAddresses_.add(contacts.getString(emailAddressIdx));
            }
        }

        contacts.close();

        return telnoroContacts.toArray();
    }
}
