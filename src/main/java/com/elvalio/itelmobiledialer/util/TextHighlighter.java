/*
 * Bolds each case-insensitive match of a search query in a row's text by scanning a lower-cased
 * copy and setting bold spans at the positions it finds.
 */
package com.elvalio.itelmobiledialer.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Marks search matches in list rows.
 */
public final class TextHighlighter {

    /**
     * text with every occurrence of query, in any letter case, set in bold. For example "Ann
     * Lee" with "an" bolds "An".
     */
    public static SpannableString highlight(String text, String query) {
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toLowerCase();
        String lowerQuery = query.toLowerCase();
        // Without this, an empty query would be found again at the same place forever.
        if (lowerQuery.isEmpty()) {
            return spannable;
        }
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0) {
            int end = start + lowerQuery.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search restarts after the match, so matches don't overlap: "aaa" with "aa" bolds
            // only the first two letters.
            start = lowerText.indexOf(lowerQuery, end);
        }
        return spannable;
    }
}
