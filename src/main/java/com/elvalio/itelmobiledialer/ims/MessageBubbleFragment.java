/*
 * Takes a caller id as its only argument, looks that message up once among both one-to-one and
 * group messages, and fills a bubble layout with the message text and its formatted time. Nothing
 * refreshes the view later, so an edit made after the view is built shows only when the view is
 * created again.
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
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

/**
 * One message as its bubble in the conversation shows it (text and time), on the screens that
 * tell about that message.
 */
public class MessageBubbleFragment extends Fragment {

    /**
     * Key for the argument. Arguments survive the fragment being recreated by the system, unlike
     * constructor parameters.
     */
    private static final String KEY_CALL_ID = "KEY_CALL_ID";

    /** The bubble of the message (of a chat or a group) with that caller id. */
    public static MessageBubbleFragment newInstance(String callId) {
        MessageBubbleFragment fragment = new MessageBubbleFragment();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_CALL_ID, callId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_bubble_fragment, container, false);
        // The id comes from the arguments that newInstance sets, so the fragment must be created
        // through newInstance.
        Cursor cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(getArguments().getString(KEY_CALL_ID));
        if (cursor != null) {
            // When no row matches, for example after the message was deleted, the layout keeps its
            // default texts.
            if (cursor.moveToFirst()) {
                ChatMessage message = new ChatMessage(cursor);
                ((TextView) view.findViewById(R.id.tvBubbleText)).setText(message.content);
                ((TextView) view.findViewById(R.id.tvBubbleTime)).setText(DateFormatter.formatTime(message.time));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return view;
    }
}
