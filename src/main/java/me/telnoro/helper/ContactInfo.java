/*
 * Holds one contact as a display name plus growable lists of phone numbers and email addresses,
 * which callers fill directly through the public fields and read back as untyped arrays.
 */
package me.telnoro.helper;

import java.util.ArrayList;

public class ContactInfo {

    public String displayName_;
    public ArrayList<String> phoneNumbers_;
    public ArrayList<String> emailAddresses_;

    public ContactInfo(String displayName) {
        displayName_ = displayName;
        phoneNumbers_ = new ArrayList<>();
        emailAddresses_ = new ArrayList<>();
    }

    public String getDisplayName() {
        return displayName_;
    }

    public Object[] getPhoneNumbers() {
        return phoneNumbers_.toArray();
    }

    public Object[] getEmailAddresses() {
        return emailAddresses_.toArray();
    }
}
