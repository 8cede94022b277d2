/*
 * Turns a file's byte length into a one-decimal B, KB or MB label in binary steps of 1024.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.File;
import java.util.Locale;

/**
 * Size of a file as a short text for a message bubble.
 */
public final class FileSizeFormat {

    /**
     * The size of the file at path in B, KB or MB, e.g. "512 B", "1.5 KB", "2.0 MB". A missing
     * file counts as 0 bytes.
     */
    public static String format(String path) {
        long bytes = new File(path).length();
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            // The English locale keeps the decimal point a dot; 1536 bytes gives "1.5 KB", while
            // 1023 bytes stays "1023 B".
            return String.format(Locale.ENGLISH, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ENGLISH, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
