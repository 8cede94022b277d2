/*
 * Keeps only the Link rows of the chat and shows each as a single line of text, using the base
 * class's default list layout.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.nurtelecom.salam.R;

import java.util.List;

/**
 * The Links tab: the chat's messages that hold a web address, as written.
 */
public class LinksFragment extends ChatRecordsFragment {

    @Override
    List<MimeType> kinds() {
        return listOf(MimeType.Link);
    }

    @Override
    int itemLayout() {
        return R.layout.media_text_item;
    }

    /**
     * The text is shown exactly as stored. It is not trimmed, and no scheme is added as
     * openAttachment does when it opens a link.
     */
    @Override
    void bind(View view, MediaRecord record) {
        ((TextView) view.findViewById(R.id.text)).setText(record.content);
    }
}
