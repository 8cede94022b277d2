/*
 * The host owns the selection, and the list only forwards taps through addContact and
 * removeContact. A list recreated later therefore shows the same checks by reading
 * getSelectedContacts.
 */
package com.elvalio.itelmobiledialer.interfaces;

import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/**
 * Host of a contact picking list: it keeps the picked contacts, and the list reads them back to
 * show which rows are checked.
 */
public interface ContactSelectionCallback {

    ArrayList<Contact> getSelectedContacts();

    void addContact(Contact contact);

    void removeContact(Contact contact);
}
