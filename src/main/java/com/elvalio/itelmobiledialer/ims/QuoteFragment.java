/*
 * The quoted message's caller id travels in the fragment's arguments, so it survives the fragment
 * being recreated. onCreateView reads the id back, looks the message up in the database and fills
 * the sender and text views from the first row found.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.ChatMessage;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

/**
 * The message being quoted, above a conversation's input: who wrote it and its text.
 */
public class QuoteFragment extends Fragment {

    private static final String KEY_CALL_ID = "KEY_CALL_ID";

    /** A quote of the message (of a chat or a group) with that caller id. */
    public static Fragment newInstance(String callId) {
        QuoteFragment fragment = new QuoteFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_CALL_ID, callId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The tag the quote is added under, to find it again. */
    public static String fragmentTag() {
        return "QuoteFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quote_fragment, container, false);
        TextView senderView = (TextView) view.findViewById(R.id.tvQuoteSender);
        TextView textView = (TextView) view.findViewById(R.id.tvQuoteText);
        // Only the first row of the result is used; with no row, both views keep whatever the
        // layout gives them.
        Cursor cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(getArguments().getString(KEY_CALL_ID));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ChatMessage message = new ChatMessage(cursor);
                String sender = message.phoneNumber;
                // messageType 0 shows the string for "me"; any other message shows the name cached
                // for its number, or the raw phoneNumber when the cache has none.
                if (message.messageType == 0) {
                    sender = getString(R.string.me);
                } else if (MemoryCache.nameCache.containsKey(sender)) {
                    sender = MemoryCache.nameCache.get(sender);
                }
                senderView.setText(sender);
                textView.setText(message.content);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return view;
    }
}
