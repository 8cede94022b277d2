/*
 * A plain holder with no behaviour; both fields are set directly.
 */
package com.elvalio.itelmobiledialer.customview.imagelist;

/**
 * One row of ImageListAdapter: an icon and the text beside it.
 */
public class ImageListItem {

    /** Drawable resource of the row's icon. */
    public int iconRes;
    /**
     * Text beside the icon; a CharSequence, so styled text keeps its spans.
     */
    public CharSequence title;
}
