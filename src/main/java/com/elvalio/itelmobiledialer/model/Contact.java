/*
 * Builds one contact either from a cursor row or from a bare number. The cursor can be a row from
 * the app's own database or from the system Contacts provider, chosen by ContactType. equals and
 * hashCode are keyed on the lookup key, so these objects can be used in hash sets and maps. For
 * app-database rows, a name cached in MemoryCache.nameCache wins over the stored name.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.UserSession;

import java.io.Serializable;

/**
 * Equality needs matching non-null lookup keys on both sides, so instances built from only a
 * number equal only themselves.
 */
public class Contact implements Serializable {
    public String name, phoneNumber, lookUpKey = null;
    public String imageUri;
    public String processedNumber;
    /**
     * Left null by the number-only constructor and by a null cursor. Either case makes equals
     * treat the instance as coming from the app database.
     */
    private ContactType contactType;

    /**
     * A null cursor returns at once, so every field stays null. DATABASE_CONTACT_NON_APP and
     * ONLY_NUMBER set only contactType and leave the rest null.
     */
    public Contact(ContactType contactType, Cursor cursor) {
        if (cursor == null)
            return;
        this.contactType = contactType;
        if (contactType == ContactType.DATABASE_CONTACT_APP) {
            try {
                phoneNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                // The cache is checked by number before the row's own name column, so a cached
                // name replaces the stored one.
                if (MemoryCache.nameCache.containsKey(phoneNumber)) {
                    name = MemoryCache.nameCache.get(phoneNumber);
                } else {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
                // When the name is empty or null, the number is shown instead; for example, a row
                // with no name and number 555 gets the name 555.
                if (TextUtils.isEmpty(name))
                    name = phoneNumber;
                imageUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (contactType == ContactType.CONTACTS_CONTACTS_CONTACT) {
            // Rows from the Contacts provider carry no number, so it is set to "" and not left
            // null. Two such contacts therefore have equal numbers.
            phoneNumber = "";
            name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            imageUri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
            lookUpKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
        }
    }

    /**
     * phoneNumber must be non-null, because equals is called on it. The user's own number is
     * labelled "Myself"; any other number becomes its own name. With no lookup key, the result
     * equals only itself.
     */
    public Contact(String phoneNumber) {
        if (phoneNumber.equals(UserSession.getUserNumber())) {
            this.name = "Myself";
        } else {
            this.name = phoneNumber;
        }
        this.phoneNumber = phoneNumber;
        this.imageUri = null;
        lookUpKey = null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof Contact) {
            final Contact other = (Contact) o;
            boolean lookUpKeyEqual = false;
            boolean phoneNumberEqual = false;
            boolean oneMayBeCall = false;
            // A lookup key match is always required. Two null keys never match.
            if (lookUpKey != null && other.lookUpKey != null && lookUpKey.equals(other.lookUpKey)) {
                lookUpKeyEqual = true;
            }

            if (phoneNumber != null && other.phoneNumber != null && this.phoneNumber.equals(other.phoneNumber))
                phoneNumberEqual = true;

            // A Contacts-provider contact carries no real number, so a lookup key match alone is
            // enough. For example, key K with number "" equals an app contact with key K and
            // number 555. Two app contacts with key K but numbers 555 and 556 are not equal.
            if (contactType == ContactType.CONTACTS_CONTACTS_CONTACT || other.contactType == ContactType.CONTACTS_CONTACTS_CONTACT)
                oneMayBeCall = true;

            if (lookUpKeyEqual && (oneMayBeCall || phoneNumberEqual))
                return true;
            else
                return false;

        }
        return false;

    }

    // Contacts that are equal have the same lookup key.
    @Override
    public int hashCode() {
        return lookUpKey == null ? 0 : lookUpKey.hashCode();
    }

    @Override
    public String toString() {
        return "Name : " + name + "\n" +
                "Phone No : " + phoneNumber + "\n" +
                "Look Up Key : " + lookUpKey + "\n" +
                "Image Uri : " + imageUri;
    }

    /**
     * Chooses which branch of the cursor constructor fills the fields.
     */
    public enum ContactType {
        CONTACTS_CONTACTS_CONTACT,
        DATABASE_CONTACT_APP,
        DATABASE_CONTACT_NON_APP,
        ONLY_NUMBER
    }
}
