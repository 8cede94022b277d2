/*
 * Feeds MimeTypeHelper message bodies in the app's wrapped formats, file names and names read back
 * from storage, and checks the MimeType each one gives.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.model.MimeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Message contents are sorted into the kinds stored in mime_type, and stored names read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MimeTypeHelperTest {

    @Test
    public void wrappedContentsAreRecognised() {
        assertEquals(MimeType.Call, MimeTypeHelper.getMimeType("<<<{{<<<Missed audio call>>>}}>>>"));
        assertEquals(MimeType.LocationRequest, MimeTypeHelper.getMimeType("askLocation:{{{42.87||74.59}}}"));
        assertEquals(MimeType.Location, MimeTypeHelper.getMimeType("location:{{42.87,74.59}}"));
        assertEquals(MimeType.Contact, MimeTypeHelper.getMimeType("contact:{{Ann,996555123456}}"));
        // A link anywhere in otherwise plain text makes the message a Link, while the next line,
        // which has no link, is Unknown.
        assertEquals(MimeType.Link, MimeTypeHelper.getMimeType("see https://example.org/a"));
        assertEquals(MimeType.Unknown, MimeTypeHelper.getMimeType("see you at five"));
    }

    @Test
    public void fileMessagesAreSortedByTheirFileExtension() {
        // The file name may carry a numeric prefix and a caption after :::::, and the upper-case
        // JPG still counts as an image.
        assertEquals(MimeType.Image, MimeTypeHelper.getMimeType("sendFILE:{{{1700000000_photo.JPG:::::Look}}}"));
        assertEquals(MimeType.Video, MimeTypeHelper.getMimeType("sendFILE:{{{clip.mp4}}}"));
        assertEquals(MimeType.Audio, MimeTypeHelper.getMimeType("senderSendFILESender:{{{/sdcard/voice.mp3}}}"));
        // A .vcf file counts as a Contact, not as a Document.
        assertEquals(MimeType.Contact, MimeTypeHelper.getMimeType("sendFILE:{{{ann.vcf}}}"));
        // An extension that none of the kinds claims falls back to Document.
        assertEquals(MimeType.Document, MimeTypeHelper.getMimeType("sendFILE:{{{report.xyz}}}"));
    }

    @Test
    public void storedNamesReadBackAndAnythingElseIsUnknown() {
        assertEquals(MimeType.Audio, MimeTypeHelper.fromMimeString(MimeType.Audio.toString()));
        // Null gives Unknown rather than an exception, and so does a standard MIME string such as
        // audio/mpeg on the next line.
        assertEquals(MimeType.Unknown, MimeTypeHelper.fromMimeString(null));
        assertEquals(MimeType.Unknown, MimeTypeHelper.fromMimeString("audio/mpeg"));
    }
}
