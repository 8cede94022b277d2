package com.elvalio.itelmobiledialer.dialer;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the operator directory's answers to a contact search.
 */
public class DirectorySearchContactSelectionFragment extends Fragment {

    /**
     * The contacts (processor.contactsearch.ContactEntry) the directory found for the current
     * search: DialerService clears it when a search starts and SignupManager fills and sorts it
     * as the answers arrive.
     */
    @SuppressWarnings("rawtypes")
    public static List searchResults = new ArrayList();
}
