/*
 * Keeps only the Document rows of the chat and shows each one as a single line of text, using the
 * base class's list layout.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.nurtelecom.salam.R;

import java.io.File;
import java.util.List;

/**
 * The Documents tab: the files of the chat that are not media, by file name.
 */
public class DocumentFragment extends ChatRecordsFragment {

    @Override
    List<MimeType> kinds() {
        return listOf(MimeType.Document);
    }

    @Override
    int itemLayout() {
        return R.layout.media_text_item;
    }

    /**
     * Shows only the last element of the path. A name like "/storage/x/report.pdf" appears as
     * "report.pdf", and a bare server name appears unchanged.
     */
    @Override
    void bind(View view, MediaRecord record) {
        // the file message names the file: a local path when sent from here, the server's name
        // when received
        ((TextView) view.findViewById(R.id.text)).setText(new File(FileNameUtil.extractFileName(record.content)).getName());
    }
}
