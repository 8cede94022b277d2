/*
 * Lists the kinds of chat message; since the constant names are what gets stored, renaming one
 * changes what is written to the column.
 */
package com.elvalio.itelmobiledialer.model;

/**
 * Kind of a chat message. Its name is what the mime_type column stores, e.g. "Image".
 */
public enum MimeType {
    /** Plain text. */
    Unknown,
    /** Placeholder row that holds no message. */
    Dummy,
    /** Call record shown in the chat. */
    Call,
    Image,
    Audio,
    Video,
    /** Any other file. */
    Document,
    /** Text that holds a web address. */
    Link,
    /** Shared contact card. */
    Contact,
    Location,
    /** Request for the other side's location. */
    LocationRequest
}
