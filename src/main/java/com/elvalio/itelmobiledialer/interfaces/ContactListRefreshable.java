/*
 * Only a redraw is asked for; the list keeps its own data and decides how to redraw it.
 */
package com.elvalio.itelmobiledialer.interfaces;

/**
 * A contact list that can redraw its rows, for example after its host changed the selection.
 */
public interface ContactListRefreshable {

    void refreshContacts();
}
