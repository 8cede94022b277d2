package com.elvalio.itelmobiledialer.storage;

import android.graphics.Bitmap;

/**
 * Holds the display data of a contact.
 */
public final class ContactInfo {
    public String name;
    public String label;
    public String uri;
    public String number;
    public Bitmap  photo;
}
