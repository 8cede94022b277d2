package com.elvalio.itelmobiledialer.account;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Privacy on the account screen: "My contacts" for the profile picture reaches the operator
 * server (request 112, nonce, then the choice with the contacts' numbers), which records it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private static final String USER = "996555000933";
    private static final String FRIEND = "996555000944";
    private static final String COLLEAGUE = "996555000955";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Before
    public void setUp() {
        app.logIn(USER, "secret");
        app.startService();
        // the app users among the device's contacts, as the contact loader caches them
        MemoryCache.keyCache.put(FRIEND, "lookup-friend");
        MemoryCache.keyCache.put(COLLEAGUE, "lookup-colleague");
    }

    @After
    public void tearDown() {
        MemoryCache.keyCache.clear();
    }

    @Test
    public void myContactsForThePictureReachesTheServer() {
        AccountActivity screen = Robolectric.setupActivity(AccountActivity.class);
        screen.findViewById(R.id.llProfilePicturePrivacy).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        app.await("the server to record the picture's privacy",
                () -> new HashSet<>(Arrays.asList(FRIEND, COLLEAGUE)).equals(app.server.profilePicturePrivacy(USER)));
        assertEquals(screen.getString(R.string.myContacts),
                ((TextView) screen.findViewById(R.id.tvProfilePicturePrivacy)).getText().toString());
    }
}
