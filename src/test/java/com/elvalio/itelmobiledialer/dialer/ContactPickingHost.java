package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.nurtelecom.salam.R;

import java.util.ArrayList;

/**
 * A screen that picks contacts with ContactSelectionFragment, as the share and block screens do:
 * it keeps the picks and tells the list to redraw when one is removed.
 */
public class ContactPickingHost extends AppCompatActivity implements ContactSelectionCallback {

    final ArrayList<Contact> picked = new ArrayList<>();
    ContactSelectionFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        fragment = ContactSelectionFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, ContactSelectionFragment.getFragmentTag()).commit();
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return picked;
    }

    @Override
    public void addContact(Contact contact) {
        picked.add(contact);
    }

    @Override
    public void removeContact(Contact contact) {
        picked.remove(contact);
        fragment.refreshContacts();
    }
}
