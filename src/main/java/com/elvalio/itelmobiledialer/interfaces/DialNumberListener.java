/*
 * The dial pad passes the number typed so far; the host does the filtering of its own contact
 * list.
 */
package com.elvalio.itelmobiledialer.interfaces;

/**
 * Host of a dial pad: the contacts shown are filtered by the number being dialed.
 */
public interface DialNumberListener {

    void filterContacts(String number);
}
