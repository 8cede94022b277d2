/*
 * Seeds the message log with five messages received from OTHER: a picture, a captioned video, a
 * PDF, a text with a web address and a plain text. It then opens MediaDetailsActivity for that
 * number and checks each of its three tabs. store writes each entry through DataHelper. shownList
 * selects a tab, lets queued work run and takes the page's RecyclerView from the pager adapter.
 * item forces a layout pass so that view holders exist to inspect. The per-tab counts of 2, 1 and
 * 1 add up to four, which shows that the plain "Hello" lands in no tab.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared-media screen of a chat: its Media, Documents and Links tabs list the chat's
 * pictures and videos, files and messages with a web address, and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailsActivityTest {

    private static final String OTHER = "996555000555";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void tabsListTheChatsMediaDocumentsAndLinks() {
        app.logIn("996555000444", "secret");
        // as the chat stores what was sent and received
        store("sendFILE:{{{3-beach.jpg}}}", "/sdcard/Dialer/3-beach.jpg");
        // The text after the five colons is a caption, yet the entry still counts as one media
        // item.
        store("sendFILE:{{{4-clip.mp4:::::At the lake}}}", "/sdcard/Dialer/4-clip.mp4");
        store("sendFILE:{{{5-report.pdf}}}", "/sdcard/Dialer/5-report.pdf");
        // No file path: this entry can only qualify for the Links tab, through the address in its
        // text.
        store("See https://example.org/trip", null);
        store("Hello", null);

        MediaDetailsActivity details = Robolectric.buildActivity(MediaDetailsActivity.class,
                new Intent(app.context, MediaDetailsActivity.class).putExtra("CONTACT_NUMBER", OTHER)
                        .putExtra("CONTACT_NAME", "Bakyt")).setup().get();
        TabLayout tabs = details.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());

        RecyclerView media = shownList(details, tabs, 0);
        assertEquals(2, media.getAdapter().getItemCount());
        // The picture is expected at position 0 and the video at 1, the order they were stored;
        // only the video shows the play icon.
        assertEquals(View.GONE, item(media, 0).findViewById(R.id.playIcon).getVisibility());
        assertEquals(View.VISIBLE, item(media, 1).findViewById(R.id.playIcon).getVisibility());

        RecyclerView documents = shownList(details, tabs, 1);
        assertEquals(1, documents.getAdapter().getItemCount());
        // A document row is itself a TextView showing the file name taken from the message.
        assertEquals("5-report.pdf", ((TextView) item(documents, 0)).getText().toString());

        RecyclerView links = shownList(details, tabs, 2);
        assertEquals(1, links.getAdapter().getItemCount());
        assertEquals("See https://example.org/trip", ((TextView) item(links, 0)).getText().toString());
    }

    /** A message received from OTHER, with the file it names kept at path (or none). */
    private void store(String text, String path) {
        FileQueueEntry entry = new FileQueueEntry();
        entry.number = OTHER;
        entry.content = text;
        // Derived from the text, so the five distinct texts get distinct ids; two identical texts
        // would share one.
        entry.callId = "call-" + text.hashCode();
        entry.timestamp = System.currentTimeMillis();
        entry.messageType = 1;
        entry.deliveryStatus = 200;
        entry.filePath = path;
        DataHelper.getInstance(app.context).createMessageLog(entry);
    }

    /** The list of the tab at position, after the user picks that tab. */
    private RecyclerView shownList(MediaDetailsActivity details, TabLayout tabs, int position) {
        tabs.getTabAt(position).select();
        // Runs posted work such as the page switch and loading, so the list is read only after it
        // settles.
        app.idle();
        ViewPager pager = details.findViewById(R.id.viewPager);
        // Confirms that selecting the tab also moved the pager.
        assertEquals(position, pager.getCurrentItem());
        // The page's root view is cast straight to RecyclerView, so the fragment's whole view must
        // be the list.
        ChatRecordsFragment page = (ChatRecordsFragment) ((MediaDetailsActivity.MediaPagerAdapter) pager.getAdapter()).getItem(position);
        return (RecyclerView) page.getView();
    }

    private static View item(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView creates no view holders, and the
        // lookup below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Returns null, and so throws here, for a position outside the 1920-pixel-tall laid-out
        // area.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
