/*
 * Runs DirectorySearchActivity against the server that ServiceHarness provides. Each test fills
 * the server's directory, logs in, starts the service, then opens the screen with a search_text
 * extra and polls the ListView of the screen's list fragment until results arrive. The first test
 * checks the order of the rows and the fields each row shows. The second makes the server lose a
 * packet of a reply that spans several packets, and checks that all forty matches still reach the
 * list. Each test ends by driving the activity through pause, stop and destroy.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The directory search screen asks the operator's directory, through DialerService, for the text
 * typed in the contacts list and lists the people it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorySearchActivityTest {

    /**
     * A JUnit rule, so JUnit wraps every test in the harness's own setup and teardown and each
     * test starts with a fresh harness.
     */
    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void listsTheDirectorysMatchesForTheSearchText() {
        // The entries are added in the reverse of the order the screen shows them, so the
        // assertions prove the list does not follow insertion order. Two of the three names
        // contain "aida" and one does not.
        app.server.addDirectoryEntry("996700000013", "Aidar Usenov", "Driver", "Naryn");
        app.server.addDirectoryEntry("996700000012", "Bolot Asanov", "Manager", "Osh");
        app.server.addDirectoryEntry("996700000011", "Aida Bekova", "Engineer", "Bishkek");
        // Login and service start come after the directory is filled, so the search runs against
        // all three entries.
        app.logIn("996555000999", "secret");
        app.startService();

        Intent intent = new Intent(app.context, DirectorySearchActivity.class).putExtra("search_text", "aida");
        ActivityController<DirectorySearchActivity> search = Robolectric.buildActivity(DirectorySearchActivity.class, intent).setup();
        // The results list is taken from the first fragment the activity's support fragment
        // manager holds, cast to ListFragment, so the screen must keep that fragment first.
        ListView results = ((ListFragment) search.get().getSupportFragmentManager().getFragments().get(0)).getListView();
        // Counting laid-out children is enough here because both matching rows fit on the screen
        // at once.
        app.await("the directory's matches", () -> results.getChildCount() == 2);

        assertEquals("Aida Bekova", text(results, 0, R.id.tvNameOfQuotee));
        assertEquals("996700000011", text(results, 0, R.id.tvPhoneNumber));
        // The third line of a row joins the entry's role and city with a comma and a space.
        assertEquals("Engineer, Bishkek", text(results, 0, R.id.tvDesignation));
        assertEquals("Aidar Usenov", text(results, 1, R.id.tvNameOfQuotee));
        search.pause().stop().destroy();
    }

    @Test
    public void aResultPacketLostOnTheWayIsAskedForAlone() {
        // forty matches go in more than one packet; the first is lost whenever all are sent
        for (int i = 10; i < 50; i++) {
            // Builds the numbers 996700000010 to 996700000049, giving forty distinct entries whose
            // names all contain "aida".
            app.server.addDirectoryEntry("9967000000" + i, "Aida " + i, "Engineer", "Bishkek");
        }
        // Set up before login and service start, in the same way as the directory entries.
        app.server.losePacket(34, 1);
        app.logIn("996555000999", "secret");
        app.startService();

        Intent intent = new Intent(app.context, DirectorySearchActivity.class).putExtra("search_text", "aida");
        ActivityController<DirectorySearchActivity> search = Robolectric.buildActivity(DirectorySearchActivity.class, intent).setup();
        ListView results = ((ListFragment) search.get().getSupportFragmentManager().getFragments().get(0)).getListView();
        // Uses the adapter count rather than laid-out children, because forty rows do not all fit
        // on screen. The count reaches 40 only if the lost packet's entries are asked for again
        // and added.
        app.await("all the directory's matches", () -> results.getCount() == 40);
        search.pause().stop().destroy();
    }

    /**
     * Row is a child index among the views the ListView has laid out, not an adapter position, so
     * the helper only works for rows currently on screen.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
