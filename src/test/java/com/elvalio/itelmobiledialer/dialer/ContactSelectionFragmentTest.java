package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The contact picking list shows the phone's contacts as the app has copied them, and its index
 * strip jumps to the first contact under the letter touched.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectionFragmentTest {

    private static final String[] NAMES = {"Aida", "Asel", "Bakyt", "Chyngyz", "Daniyar", "Elmira", "Farida",
            "Gulnara", "Kanat", "Kubat", "Nurlan", "Omurbek", "Ruslan", "Saltanat", "Talant", "Ulan", "Zarina"};

    private ServiceController<ContactManagerService> contactManager;

    @Before
    public void setUp() {
        // The session and stores that log-in sets up.
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        DataHelper.getInstance(context);

        TestContactsProvider phone = TestContactsProvider.register();
        for (int i = 0; i < NAMES.length; i++) {
            phone.addContact(NAMES[i], "0555 100 " + (100 + i), false);
        }
        contactManager = phone.startContactManager();
    }

    @After
    public void tearDown() {
        contactManager.destroy();
    }

    @Test
    public void indexStripJumpsToTheFirstContactUnderALetter() {
        ContactPickingHost host = Robolectric.buildActivity(ContactPickingHost.class).setup().get();
        ListView contacts = host.fragment.listView;
        for (int i = 0; i < 300 && contacts.getCount() == 0; i++) {
            idle();
        }
        assertEquals(NAMES.length, contacts.getCount());

        // The strip maps its measured height, 27 equal parts, to A-Z and #.
        ListView strip = (ListView) host.fragment.getView().findViewById(R.id.lvIndex);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        strip.measure(spec, spec);
        double letterHeight = strip.getMeasuredHeight() / 27;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, (float) (('K' - 'A' + 0.5) * letterHeight), 0));
        idle();

        assertEquals(8, contacts.getFirstVisiblePosition());
        assertEquals("Kanat", host.fragment.adapter.getItem(contacts.getFirstVisiblePosition()).name);
    }

    /**
     * Runs what the main thread has queued, after giving the loader's thread a moment.
     */
    private static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
