package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.processor.contactsearch.ContactEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A directory search asks the operator's server and lists its matches for the search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorySearchTest {

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void searchListsTheServersMatches() {
        app.server.addDirectoryEntry("996700000013", "Aidar Usenov", "Driver", "Naryn");
        app.server.addDirectoryEntry("996700000012", "Bolot Asanov", "Manager", "Osh");
        app.server.addDirectoryEntry("996700000011", "Aida Bekova", "Engineer", "Bishkek");
        app.logIn("996555000999", "secret");
        app.startService();

        app.send(new Intent("GET_CONTACT_SEARCH_LIST_ACTION").putExtra("CONTACT_SEARCH_QUERY_NAME", "aida"));

        app.await("the search results", () -> !app.received("DIRECTORY_SEARCH_INTENT_FILTER").isEmpty());
        List<String> found = new ArrayList<>();
        for (Object result : DirectorySearchContactSelectionFragment.searchResults) {
            ContactEntry entry = (ContactEntry) result;
            found.add(entry.number + " " + entry.name + ", " + entry.designation + ", " + entry.office);
        }
        assertEquals(Arrays.asList("996700000011 Aida Bekova, Engineer, Bishkek",
                "996700000013 Aidar Usenov, Driver, Naryn"), found);
    }
}
