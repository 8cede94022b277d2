package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.nurtelecom.salam.R;

/**
 * Tells which chat texts are special messages.
 */
public final class LocationRequestDetector {

    /**
     * Whether the text asks for the reader's location, as LocationRequestUtil.sendLocationRequest
     * writes it: "askLocation:{{{<request time in ms>}}}".
     */
    public static boolean isLocationRequest(String message) {
        return message.startsWith("askLocation:{{{") && message.endsWith("}}}");
    }

    /**
     * The icon shown beside a chat's last message of this kind in chat lists; 0 (no icon) for
     * text and the kinds without one.
     */
    public static int iconFor(MimeType type) {
        switch (type) {
            case Image:
                return R.drawable.ic_type_image;
            case Audio:
                return R.drawable.audio_down;
            case Video:
                return R.drawable.video_icon_48;
            case Document:
                return R.drawable.ic_type_document;
            case Location:
                return R.drawable.ic_type_location;
            case Contact:
                return R.drawable.ic_type_contact;
            case Call:
                return R.drawable.ic_calls_missed;
            default:
                return 0;
        }
    }
}
