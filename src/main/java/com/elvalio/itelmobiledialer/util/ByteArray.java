/*
 * Holds bytes in arr between offset and offset + length, grows arr on demand, and returns this
 * from each append so calls chain. Appends go through ensureCapacity and an array copy. The search
 * methods compare bytes directly, and copyLine cuts a line at the first '\r'. equals and hashCode
 * look only at the content window, so two buffers with different capacities but the same bytes are
 * equal.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Arrays;

/**
 * Growable byte buffer in which SIP messages and signup packets are built and parsed. The
 * content is arr[offset .. offset + length); text goes in and out in the platform charset.
 */
public final class ByteArray {

    /**
     * Public so callers can read or write the bytes directly. Appends may replace it with a larger
     * copy, so a reference saved earlier can stop reflecting new content.
     */
    public byte[] arr;
    /** Where the content starts in arr; 0 for every buffer this class makes. */
    public int offset;
    /** Number of content bytes; callers may shorten it to drop trailing bytes. */
    public int length;

    public ByteArray() {
        this(64);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String text) {
        // The capacity is the character count; when the charset bytes outnumber the characters,
        // append grows the array.
        this(text.length());
        append(text);
    }

    /**
     * Copies len bytes of src from off, so later changes to src do not show here.
     */
    public ByteArray(byte[] src, int off, int len) {
        this(len);
        append(src, off, len);
    }

    private void ensureCapacity(int extra) {
        int needed = offset + length + extra;
        if (needed > arr.length) {
            // Growth at least doubles the array, so a run of one-byte appends costs amortised
            // constant time; a full 64-byte array needing one more byte grows to 128.
            arr = Arrays.copyOf(arr, Math.max(needed, arr.length * 2));
        }
    }

    public ByteArray append(byte[] src, int off, int len) {
        ensureCapacity(len);
        System.arraycopy(src, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(byte[] src) {
        return append(src, 0, src.length);
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, other.offset, other.length);
    }

    public ByteArray append(String text) {
        // getBytes uses the platform default charset, so non-ASCII text can give more bytes than
        // characters.
        return append(text.getBytes());
    }

    public ByteArray append(char c) {
        return appendByte(c);
    }

    /** Appends the decimal text of value, e.g. 5060 gives "5060". */
    public ByteArray append(int value) {
        return append(Integer.toString(value));
    }

    /** Appends the decimal text of value. */
    public ByteArray append(long value) {
        return append(Long.toString(value));
    }

    /** Appends the low 8 bits of value as one byte. */
    public ByteArray appendByte(int value) {
        ensureCapacity(1);
        arr[offset + length] = (byte) value;
        length++;
        return this;
    }

    /** Replaces the content with a copy of src. */
    public void copy(byte[] src) {
        reset();
        append(src);
    }

    /** Replaces the content with a copy of other's content. */
    public void copy(ByteArray other) {
        reset();
        append(other);
    }

    public void reset() {
        // Only the length is cleared; arr keeps its bytes and capacity, and offset is untouched.
        length = 0;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    /** The byte at index of the content. */
    public byte charAt(int index) {
        return arr[offset + index];
    }

    /** A new array holding just the content. */
    public byte[] getBytes() {
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    /**
     * Index in the content where text first occurs, as C's strstr finds it, or -1 when it does
     * not occur.
     */
    public int iTelStrstr(String text) {
        return indexOf(text.getBytes());
    }

    private int indexOf(byte[] key) {
        outer:
        for (int i = 0; i + key.length <= length; i++) {
            for (int j = 0; j < key.length; j++) {
                if (arr[offset + i + j] != key[j]) {
                    // A mismatch restarts the outer loop at the next start position: a plain scan
                    // of up to content-length times key-length comparisons.
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Appends to out the bytes that follow the first occurrence of key, up to the next '\r' or
     * the end, at most max bytes. For "text=" in "Reason: SIP;cause=503;text=\"Busy\"\r\n" that
     * is "\"Busy\"". Nothing is appended when key does not occur.
     */
    public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
        int start = indexOf(key.getBytes());
        if (start >= 0) {
            copyLine(start + key.getBytes().length, out, max);
        }
    }

    /**
     * Appends to out the line that starts at the first occurrence of key, key included, up to the
     * next '\r' or the end, at most max bytes. For "Call-ID:" that is the whole header line
     * without its CRLF. Nothing is appended when key does not occur.
     */
    public void getStrUptoSlashR(ByteArray key, ByteArray out, int max) {
        int start = indexOf(key.getBytes());
        if (start >= 0) {
            copyLine(start, out, max);
        }
    }

    private void copyLine(int from, ByteArray out, int max) {
        int end = from;
        // Stops at the first of three limits: the content end, max bytes copied, or a '\r'. With
        // max 4 and "abcdef\r", "abcd" is copied.
        while (end < length && end - from < max && arr[offset + end] != '\r') {
            end++;
        }
        out.append(arr, offset + from, end - from);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteArray)) {
            return false;
        }
        ByteArray other = (ByteArray) o;
        if (length != other.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (arr[offset + i] != other.arr[other.offset + i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < length; i++) {
            // Uses the same 31-based formula as Arrays.hashCode over the content bytes, matching
            // what equals compares.
            h = 31 * h + arr[offset + i];
        }
        return h;
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset, the same one append(String) encodes with.
        return new String(arr, offset, length);
    }
}
