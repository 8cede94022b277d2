/*
 * Turns a contacts cursor into a list of Contact objects that the list views read from. A loader
 * result comes in through setContacts and replaces the whole list. letterPositions then derives
 * the index strip's jump targets from that same list. When the adapter has a selection host,
 * getView asks it, on every bind, whether each row is picked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The rows of the dialer's contact lists (single_phonebook_entry): each contact's photo, name and
 * number, and, in a list that picks contacts, a check mark on the ones its host has picked.
 */
final class ContactListAdapter extends BaseAdapter {

    private final Context context;
    /** The host keeping the picked contacts, or null when the list picks none. */
    private final ContactSelectionCallback selection;
    /**
     * Copied from the cursor, so rows are drawn from Contact objects and not from the cursor
     * itself.
     */
    private final ArrayList<Contact> contacts = new ArrayList<>();

    ContactListAdapter(Context context, ContactSelectionCallback selection) {
        this.context = context;
        this.selection = selection;
    }

    /**
     * Shows the cursor's contacts (rows of the app's contacts table) in its order, leaving out
     * the processed numbers in excludedNumbers (may be null). A null cursor empties the list.
     * The cursor stays open: its loader closes it.
     */
    void setContacts(Cursor cursor, Collection<String> excludedNumbers) {
        // Cleared first, so a null or empty cursor leaves an empty list; moveToFirst is false on
        // an empty cursor.
        contacts.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Contact contact = new Contact(Contact.ContactType.DATABASE_CONTACT_APP, cursor);
                // Exclusion is an exact match on the processed number; a contact whose number is
                // formatted differently stays in the list.
                if (excludedNumbers == null || !excludedNumbers.contains(contact.processedNumber)) {
                    contacts.add(contact);
                }
            } while (cursor.moveToNext());
        }
        notifyDataSetChanged();
    }

    /**
     * The position of the first contact under each letter of an index strip: "A" to "Z" by the
     * name's first letter, "#" for names starting otherwise.
     */
    Map<String, Integer> letterPositions() {
        Map<String, Integer> positions = new HashMap<>();
        // Walking backwards lets the lowest index win for each key. For example, "Bob", "alice",
        // "Ann", "9x" give B=0, A=1 and #=3. Letters no contact starts with are absent from the
        // map.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            String name = contacts.get(i).name;
            // The letter is upper-cased first, so "alice" counts under "A"; a letter outside A–Z,
            // such as 'É', goes under "#".
            char first = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
            positions.put(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#", i);
        }
        return positions;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the row's position, so it changes whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.single_phonebook_entry, parent, false);
            // The check box only shows the pick; the row's click makes it.
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.cbMarkIt);
            // These settings are made only when a row is inflated; recycled rows keep them.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
        }
        Contact contact = contacts.get(position);
        ((TextView) row.findViewById(R.id.tvNameOfQuotee)).setText(contact.name);
        ((TextView) row.findViewById(R.id.tvPhoneNumber)).setText(contact.phoneNumber);
        ImageUtil.loadFileImage(context, contact.imageUri, (ImageView) row.findViewById(R.id.ivPhoneContactImage), contact.name);

        CheckBox checkBox = (CheckBox) row.findViewById(R.id.cbMarkIt);
        if (selection != null) {
            checkBox.setVisibility(View.VISIBLE);
            // The check is set again on every bind, so a recycled row never carries over the check
            // of the contact it last showed.
            checkBox.setChecked(selection.getSelectedContacts().contains(contact));
        } else {
            checkBox.setVisibility(View.GONE);
        }
        return row;
    }
}
