/*
 * Runs one conversation screen from a single in-memory list of MessageRow read straight from the
 * messages table. The static fields are set in onCreate and onResume and cleared in onPause, so
 * only one conversation can be current at a time. While the screen is resumed, changes arrive
 * three ways: the content observer reloads the list, the message receiver shows typing, and the
 * progress receiver rebinds the visible file bubbles. Outgoing actions are broadcasts on the
 * dialer GUI intent; onAttachment alone also writes its own row first.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.dialogues.MessageEditDialog;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonsKeyboardFragment;
import com.elvalio.itelmobiledialer.ims.fileImport.FileImportHelper;
import com.elvalio.itelmobiledialer.model.ChatMessage;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.FileSizeFormat;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.LocationRequestUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeHelper;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.google.android.gms.maps.model.LatLng;
import com.nurtelecom.salam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A one-to-one conversation (chat or SMS). It lists the messages with the number, sends what is
 * typed (quoting a message when asked), and in selection mode quotes, edits, deletes, copies,
 * forwards and shares the selected ones. DialerService's broadcasts reach it: new rows and their
 * delivery and seen states through the messages table, typing through the message intent. Its
 * statics tell the services which conversation is on screen, so that they store messages for it
 * as seen and show no notification.
 */
public class MessageFragment extends Fragment {

    /** True while a one-to-one conversation is on screen. */
    public static boolean isVisible = false;
    /** The other party's number in the conversation on screen. */
    public static String currentNumber;
    /** True while the conversation on screen is an SMS conversation. */
    public static boolean smsNotificationsOn = false;
    /** True while a message is being quoted: the next message sent quotes it. */
    static boolean isQuoting = false;
    /** Caller id of the message being quoted. */
    static String quotedMessageId;
    /** The encrypted flag the conversation's messages, edits and deletions go out with (0: plain). */
    static int conversationType = 0;
    /** What the messages store as the number of this user's own side (none), as in MessageFragmentGroup. */
    public static final String SELF_NUMBER = "";

    /**
     * Argument keys. The number and SMS flag are stored in the fragment's arguments so they
     * survive the fragment being recreated.
     */
    private static final String KEY_NUMBER = "KEY_NUMBER";
    private static final String KEY_SMS = "KEY_SMS";
    /** Edit count that a deletion for everyone goes out with; the rows it reaches are removed. */
    private static final int DELETE_FOR_EVERYONE = -1;
    /** Delivery status of a message the other side has seen. */
    private static final int SEEN = 3210;
    /** Request code of the location permission that an accepted location request asks for. */
    static final int LOCATION_PERMISSION_REQUEST = 3;

    /** The top bar's modes: the conversation's own buttons, or the actions on selected messages. */
    enum ToolBarType {
        /**
         * Search is not one of these modes: it is the separate isSearching flag, and it applies
         * only while the mode is Normal.
         */
        Normal, Selection
    }

    /**
     * A list used as a set. toggleSelection removes an id before it would add it, so no id is ever
     * held twice. bind checks it to mark a row activated.
     */
    ArrayList<String> selectedMessageIds = new ArrayList<String>();
    /** The contacts picked for this conversation on a contact screen (MessageCallback). */
    ArrayList<String> selectedNumbers;
    /**
     * Becomes Selection as soon as any message is selected. bind reads it to decide whether a tap
     * on a bubble selects the message or opens it.
     */
    ToolBarType toolBarType = ToolBarType.Normal;
    /**
     * Search mode is shown only when nothing is selected. updateToolbar gives the selection bar
     * priority.
     */
    boolean isSearching = false;
    /** What the search field holds; the list shows only the messages containing it. */
    String typedText = "";
    /**
     * The chat input. sendTypedMessage reads and clears it, and TypingNotifier watches it.
     */
    EditText messageInput;
    SelectedContactsList selectedContactsList;

    View selectedContactsView;
    View quoteHolder;
    /** The emoticon keyboard under the input. */
    View bottomPanel;
    /** The shade over the conversation while its menu is open. */
    View morePanel;
    /** "Hold to record", shown for a while in place of the microphone when it is tapped. */
    View hintView;
    /** The microphone button. */
    View actionView;
    /** The card of options over the conversation, its selection actions and its send options. */
    View optionsLayout;
    /**
     * menuLayout and sendOptionsLayout are the two groups inside optionsLayout, and showOptions
     * shows one at a time. optionsOverlay takes taps outside the card and posts the hide.
     */
    View menuLayout;
    View sendOptionsLayout;
    View optionsOverlay;
    /** The attachment popup and the input's more popup, over a shared background. */
    View popupBackground;
    /**
     * A tap on popupBackground closes whichever popup is open, checking primaryPopup first.
     */
    View primaryPopup;
    View secondaryPopup;

    /**
     * Non-null only while an audio message is loaded for playback. stopAudio sets it to null
     * before releasing it. bind compares it and playingPosition to decide which row shows the
     * pause icon.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set when playback starts, from the prepared player and from zero.
     */
    int audioDuration;
    int audioPosition;
    /** The list position of the audio message playing, -1 when none plays. */
    int playingPosition = -1;
    AudioPlayer audioPlayer = new AudioPlayer();
    /** The voice message being recorded while the microphone is held, or null. */
    VoiceRecorder recorder;
    /** How far each file transfer has got (e.g. "25%"), by the Call-ID of its message. */
    final HashMap<String, String> transferProgress = new HashMap<String, String>();
    /** The accepted location request that waits for the location permission, or null. */
    LocationRequestAnswerListener locationAnswer;

    /**
     * Read from the arguments in onCreate. In an SMS conversation a plain send goes out as an SMS,
     * and no typing or seen notices are sent.
     */
    private boolean smsConversation;
    private View normalBar;
    private View selectionBar;
    private View searchBar;
    private TextView selectedCountView;
    private TextView statusView;
    private TextView nameView;
    private EditText searchInput;
    private View moreButton;
    private MessageAdapter adapter;
    private RecyclerView messageList;
    private ImageView wallpaperView;
    /**
     * The rows shown now, already filtered by typedText. Adapter positions index into this list,
     * so it is only rebuilt in loadMessages, together with notifyDataSetChanged.
     */
    private final ArrayList<MessageRow> messages = new ArrayList<MessageRow>();
    /**
     * A handler on the main thread. The observer delivers onChange on it and the typing timeout is
     * posted to it. onDestroyView clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built with the main handler, so loadMessages, which touches the adapter and views, runs on
     * the UI thread.
     */
    private final MessagesObserver messagesObserver = new MessagesObserver(handler);
    private final MessageReceiver messageReceiver = new MessageReceiver();
    /** DialerService's progress of a file upload or download: shown on the bubble of its Call-ID. */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every progress value is stored, even for rows that are not on screen, so a bubble
            // bound later still shows its percentage.
            String callId = intent.getStringExtra("CALLER_ID");
            transferProgress.put(callId, intent.getStringExtra("PROGRESS"));
            // Only attached children are rebound. Rows off screen read the value from
            // transferProgress the next time they are bound.
            for (int i = 0; i < messageList.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = messageList.getChildViewHolder(messageList.getChildAt(i));
                if (holder instanceof MessageAdapter.MediaViewHolder) {
                    MessageAdapter.MediaViewHolder bubble = (MessageAdapter.MediaViewHolder) holder;
                    if (bubble.message.callId.equals(callId)) {
                        // Rebinding only this holder avoids reloading the whole list. bind reads
                        // the new value from transferProgress.
                        bubble.bind(bubble.message, bubble.getAdapterPosition());
                    }
                }
            }
        }
    };
    /**
     * Runs 3000 ms after the last typing notice. Each new notice removes and reposts it, so the
     * label stays up while notices keep arriving.
     */
    private final Runnable hideTyping = new Runnable() {
        @Override
        public void run() {
            statusView.setVisibility(View.GONE);
        }
    };
    /**
     * Time in milliseconds of the last typing notice sent. It starts at 0, so the first keystroke
     * always sends a notice.
     */
    private long lastTypingSent;

    /** The conversation with phoneNumber, an SMS one when smsSignal is set. */
    static MessageFragment newInstance(String phoneNumber, boolean smsSignal) {
        MessageFragment fragment = new MessageFragment();
        // Carries the number and the SMS flag as arguments, which onCreate reads back.
        Bundle arguments = new Bundle();
        arguments.putString(KEY_NUMBER, phoneNumber);
        arguments.putBoolean(KEY_SMS, smsSignal);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentNumber is static and shared by everything below. The most recently created
        // conversation overwrites it, and the helpers and listeners read it rather than the
        // arguments.
        currentNumber = getArguments().getString(KEY_NUMBER);
        smsConversation = getArguments().getBoolean(KEY_SMS, false);
        // The quote state is static too, so a quote left over from another conversation is dropped
        // here.
        isQuoting = false;
        quotedMessageId = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_fragment, container, false);
        normalBar = view.findViewById(R.id.normalBar);
        selectionBar = view.findViewById(R.id.selectionBar);
        searchBar = view.findViewById(R.id.searchBar);
        selectedCountView = (TextView) view.findViewById(R.id.tvSelectedCount);
        statusView = (TextView) view.findViewById(R.id.tvContactStatus);
        nameView = (TextView) view.findViewById(R.id.tvContactName);
        searchInput = (EditText) view.findViewById(R.id.etSearch);
        messageInput = (EditText) view.findViewById(R.id.etMessageInput);
        selectedContactsView = view.findViewById(R.id.selectedContactsView);
        quoteHolder = view.findViewById(R.id.messageQuoteHolder);
        bottomPanel = view.findViewById(R.id.emoticonPanel);
        morePanel = view.findViewById(R.id.morePanel);
        hintView = view.findViewById(R.id.tvRecordHint);
        actionView = view.findViewById(R.id.ibMic);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        menuLayout = view.findViewById(R.id.menuLayout);
        sendOptionsLayout = view.findViewById(R.id.sendOptionsLayout);
        optionsOverlay = view.findViewById(R.id.optionsOverlay);
        popupBackground = view.findViewById(R.id.popupBackground);
        primaryPopup = view.findViewById(R.id.attachmentPopup);
        secondaryPopup = view.findViewById(R.id.inputMorePopup);
        moreButton = view.findViewById(R.id.ibMore);
        wallpaperView = (ImageView) view.findViewById(R.id.ivChatWallpaper);
        // The strip of picked contacts is built once here. onResume refills its adapter from
        // selectedNumbers.
        selectedContactsList = new SelectedContactsList(this, (ListView) view.findViewById(R.id.lvSelectedContacts));

        // top bar, normal mode
        view.findViewById(R.id.ibBack).setOnClickListener(new ChatBackListener(this));
        view.findViewById(R.id.contactNameBlock).setOnClickListener(new ChatInfoListener(this));
        view.findViewById(R.id.ivContactPhoto).setOnClickListener(new ChatInfoListener(this));
        view.findViewById(R.id.ibCall).setOnClickListener(new ChatVoiceCallListener(this));
        view.findViewById(R.id.ibVideoCall).setOnClickListener(new ChatVideoCallListener(this));
        view.findViewById(R.id.ibAttach).setOnClickListener(new ChatAttachButtonListener(this));
        moreButton.setOnClickListener(new ChatMenuButtonListener(this));
        // top bar, selection mode
        view.findViewById(R.id.ibSelectionBack).setOnClickListener(new ChatBackListener(this));
        view.findViewById(R.id.ibQuote).setOnClickListener(new ChatQuoteSelectedListener(this));
        view.findViewById(R.id.ibInfo).setOnClickListener(new ChatSelectedInfoListener(this));
        view.findViewById(R.id.ibEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSelectedMessage();
            }
        });
        view.findViewById(R.id.ibDelete).setOnClickListener(new ChatDeleteSelectedListener(this));
        view.findViewById(R.id.ibSelectionMore).setOnClickListener(new ChatMoreActionsListener(this));
        view.findViewById(R.id.bCopy).setOnClickListener(new ChatCopySelectedListener(this));
        view.findViewById(R.id.bForward).setOnClickListener(new ChatForwardSelectedListener(this));
        view.findViewById(R.id.bShare).setOnClickListener(new ChatShareSelectedListener(this));
        // top bar, search mode
        searchInput.addTextChangedListener(new ChatSearchWatcher(this));
        view.findViewById(R.id.ibSearchClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearch();
            }
        });
        // menus and popups
        optionsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted to the view's message queue, so the hide runs after this click has been
                // handled.
                optionsOverlay.post(new ChatHideOptions(MessageFragment.this));
            }
        });
        view.findViewById(R.id.bSendAsSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The long-press option sends as an SMS even in a chat conversation. Any quote
                // being made is not sent, but endQuote still clears it.
                sendTypedMessage(true);
                optionsOverlay.post(new ChatHideSendOptions(MessageFragment.this));
            }
        });
        popupBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one popup is open at a time, so whether the primary popup is visible
                // decides which hide runs.
                popupBackground.post(primaryPopup.getVisibility() == View.VISIBLE
                        ? new ChatHideAttachmentPopup(MessageFragment.this) : new ChatHideInputMorePopup(MessageFragment.this));
            }
        });
        view.findViewById(R.id.bGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MediaDirectoryActivity.class)
                        .putExtra("username", getContactName()).putExtra("KEY_PHONE_NUMBER", currentNumber));
                popupBackground.post(new ChatHideAttachmentPopup(MessageFragment.this));
            }
        });
        view.findViewById(R.id.bShareContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ShareMultipleContactInChatActivity.class)
                        .putExtra("KEY_PHONE_NUMBER", currentNumber));
                popupBackground.post(new ChatHideAttachmentPopup(MessageFragment.this));
            }
        });
        view.findViewById(R.id.bDrive).setOnClickListener(new DriveEntry());
        view.findViewById(R.id.bAskLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent at once. The attachment entries, by contrast, open another
                // screen first.
                LocationRequestUtil.askLocation(getActivity(), currentNumber);
                popupBackground.post(new ChatHideInputMorePopup(MessageFragment.this));
            }
        });
        // input bar
        view.findViewById(R.id.ibEmoticon).setOnClickListener(new ChatEmoticonButtonListener(this));
        view.findViewById(R.id.ibInputMore).setOnClickListener(new ChatInputMoreListener(this));
        View sendButton = view.findViewById(R.id.ibSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap follows the conversation's kind. Only the long-press option forces
                // an SMS.
                sendTypedMessage(smsConversation);
            }
        });
        sendButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptions(sendOptionsLayout);
                return true;
            }
        });
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionView.setVisibility(View.GONE);
                hintView.setVisibility(View.VISIBLE);
                new ChatRecordHintTimer(MessageFragment.this).start();
            }
        });
        // held, the microphone records a voice message, sent when let go
        actionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns true, so it takes the whole gesture. The click listener on
                // this view runs only when performClick is called below.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A release with nothing recorded, or a press too short to keep, becomes a
                    // click. That click swaps the microphone for the hold hint.
                    if (!stopRecording()) {
                        v.performClick();
                    }
                }
                return true;
            }
        });
        messageInput.addTextChangedListener(new TypingNotifier());
        // The typing watcher is already attached, but isVisible is still false before onResume, so
        // restoring the draft sends no typing notice.
        messageInput.setText(ImsInitializer.takeDraft(currentNumber));

        messageList = (RecyclerView) view.findViewById(R.id.rvMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacks items from the bottom, so the newest messages, which come last in received order,
        // are in view first.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(this);
        messageList.setAdapter(adapter);

        nameView.setText(getContactName());
        updateToolbar();
        // The first load runs while isVisible is false and reports nothing as seen. onResume loads
        // again once the screen is visible.
        loadMessages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the reload at the end of this method, because loadMessages reports received
        // messages as seen only while this flag is true.
        isVisible = true;
        smsNotificationsOn = smsConversation;
        // notifyForDescendants is true, so a change to any URI under MESSAGES_URI also reloads the
        // list.
        getActivity().getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, true, messagesObserver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));
        // Each conversation stores its wallpaper under the number followed by a fixed suffix. An
        // empty value keeps the layout's background.
        String wallpaper = AccountPreferences.getString(currentNumber + "CHAT_BACKGROUND_URI", "");
        if (!TextUtils.isEmpty(wallpaper)) {
            ImageUtil.loadUriImage(getActivity(), Uri.parse(wallpaper), wallpaperView);
        }
        // Contacts picked on another screen appear when this screen resumes. A null or empty list
        // leaves the strip as it was.
        if (selectedNumbers != null && !selectedNumbers.isEmpty()) {
            selectedContactsView.setVisibility(View.VISIBLE);
            selectedContactsList.adapter.refresh();
        }
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so the services stop treating this conversation as on screen while it is
        // paused.
        isVisible = false;
        smsNotificationsOn = false;
        getActivity().getContentResolver().unregisterContentObserver(messagesObserver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        // Playback stops with the screen. A recording still held at pause goes through
        // stopRecording and is sent if the press was long enough.
        stopAudio();
        stopRecording();
    }

    @Override
    public void onDestroyView() {
        // Removes the pending typing hide so it cannot touch statusView after the view is gone.
        // The observer, which also uses this handler, was already unregistered in onPause.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /** The location permission's answer: granted, the waiting location request is answered; refused, nothing is sent. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or a result with no request waiting, are ignored.
        if (requestCode == LOCATION_PERMISSION_REQUEST && locationAnswer != null) {
            if (PermissionHelper.allPermissionsGranted(grantResults)) {
                locationAnswer.answer();
            }
            // Cleared whether the permission was granted or refused, so a later result cannot
            // answer the same request a second time.
            locationAnswer = null;
        }
    }

    // ------------------------------------------------------------------ the list

    /**
     * Reads the conversation's messages again and shows those matching the search; received
     * ones not yet marked seen are reported seen to the sender while the conversation is on
     * screen.
     */
    private void loadMessages() {
        messages.clear();
        ArrayList<String> unseen = new ArrayList<String>();
        // Dummy rows are never listed. Ordering by the received column keeps arrival order, which
        // the bottom-stacked list depends on.
        Cursor cursor = DataHelper.getInstance(getActivity()).readableDatabase.rawQuery(
                "SELECT callerid, number, messagecontent, messagetype, deliverystatus, date, filepath, editcount,"
                        + " mime_type, qcid, quote_preview_content, quote_from_user, notification FROM messages"
                        + " WHERE number = ? AND mime_type != ? ORDER BY received",
                new String[]{currentNumber, MimeType.Dummy.toString()});
        while (cursor.moveToNext()) {
            MessageRow row = new MessageRow(cursor);
            // A received row with a non-zero notification flag has not yet been reported as seen.
            // It is collected even when the search below hides it.
            if (row.direction == 1 && cursor.getInt(cursor.getColumnIndex("notification")) != 0) {
                unseen.add(row.callId);
            }
            // A case-insensitive substring match in the default locale: typing "hel" keeps "Hello
            // there". body is never null, and a file message is matched on its raw wrapped text,
            // not on the name shown.
            if (TextUtils.isEmpty(typedText) || row.body.toLowerCase(Locale.getDefault()).contains(typedText.toLowerCase(Locale.getDefault()))) {
                messages.add(row);
            }
        }
        cursor.close();
        // The whole list is redrawn. There is no diffing, because the rows are rebuilt from
        // scratch on every load.
        adapter.notifyDataSetChanged();
        // SMS conversations send no seen notices. While the screen is paused nothing is reported,
        // so messages that arrive then stay unseen until the next visible load.
        if (isVisible && !unseen.isEmpty() && !smsConversation) {
            // One broadcast goes out per unseen caller id. Then all of this number's rows are
            // marked seen in a single call.
            for (String callId : unseen) {
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("seen", currentNumber);
                intent.putExtra("callID", callId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            DataHelper.getInstance(getActivity()).markMessagesSeen(currentNumber);
        }
    }

    /** Reloads the list when the messages table changes (new, edited, delivered, seen, deleted rows). */
    private final class MessagesObserver extends ContentObserver {

        MessagesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Skips the reload when there is no view, because loadMessages uses the adapter, which
            // is created with the view.
            if (getView() != null) {
                loadMessages();
            }
        }
    }

    /** Shows the other party typing, and their name again when the contact changed. */
    private final class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String typing = intent.getStringExtra("typing_mesage");
            // A typing notice from a group carries a groupID and is ignored here, as is one for a
            // different number.
            if (typing != null && typing.equals(currentNumber) && TextUtils.isEmpty(intent.getStringExtra("groupID"))) {
                statusView.setText(R.string.typing);
                statusView.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideTyping);
                // Each notice moves the hide to 3000 ms after that notice.
                handler.postDelayed(hideTyping, 3000);
            } else if (intent.hasExtra("TOP_BAR_INFO_CHANGED")) {
                // Only the name is refreshed from the contacts, falling back to the number.
                nameView.setText(getContactName());
            }
        }
    }

    /** The attachment popup's Drive entry: a file picked on Drive reaches MessageActivity as request 10223. */
    private final class DriveEntry implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The picker starts from the activity, so the result goes to the activity, not to this
            // fragment.
            FileImportHelper.pickFromDrive(getActivity());
            popupBackground.post(new ChatHideAttachmentPopup(MessageFragment.this));
        }
    }

    /** Tells the other party, at most every three seconds, that this user is typing. */
    private final class TypingNotifier implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            long now = System.currentTimeMillis();
            // Empty text, such as after a send clears the input, sends nothing. With the 3000 ms
            // gap, ten seconds of steady typing sends at most four notices, at about 0, 3, 6 and 9
            // seconds.
            if (s.length() > 0 && !smsConversation && isVisible && now - lastTypingSent > 3000) {
                lastTypingSent = now;
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                intent.putExtra("typing", currentNumber);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    // ------------------------------------------------------------------ sending

    /**
     * Sends what is typed, unless it is blank: as an SMS when asSms, else as a chat message that
     * quotes the message being quoted, if any. The input and the quote are then cleared.
     */
    private void sendTypedMessage(boolean asSms) {
        String text = messageInput.getText().toString();
        // Whitespace-only input stays in the field and nothing is sent. Text with content is sent
        // untrimmed.
        if (text.trim().length() == 0) {
            return;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        if (asSms) {
            // The SMS path carries no quote and no encrypted flag. The recipient list holds only
            // this conversation's number.
            intent.putExtra("sendsms", "");
            intent.putExtra("to1", new String[]{currentNumber});
            intent.putExtra("compose", text);
        } else if (isQuoting) {
            String preview = "";
            String quoteFrom = "";
            // The quoted message is looked up at send time in both message tables. If it is gone,
            // the quote goes out with an empty preview and an empty sender.
            Cursor cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(quotedMessageId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ChatMessage quoted = new ChatMessage(cursor);
                    preview = quoted.content;
                    // messageType 0 is this user's own message, so the quote names this user's
                    // number. Otherwise it names the number stored on the quoted row.
                    quoteFrom = quoted.messageType == 0 ? UserSession.getUserNumber() : quoted.phoneNumber;
                }
                cursor.close();
            }
            // Array order: number, text, encrypted flag, preview, quoted caller id, quoted sender.
            // The flag is sent as text.
            intent.putExtra("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE",
                    new String[]{currentNumber, text, String.valueOf(conversationType), preview, quotedMessageId, quoteFrom});
        } else {
            // Array order: number, text, encrypted flag. The flag is sent as text.
            intent.putExtra("outgoingmessage", new String[]{currentNumber, text, String.valueOf(conversationType)});
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // The input is cleared right after the broadcast. This method writes no row, and no result
        // is awaited.
        messageInput.setText("");
        endQuote();
    }

    /** Drops the quote being made, and its view above the input. */
    private void endQuote() {
        isQuoting = false;
        quotedMessageId = null;
        quoteHolder.setVisibility(View.GONE);
        // The quote preview is a fragment in the activity's fragment manager and is found by tag.
        // commit is asynchronous, so it is removed on a later frame.
        Fragment quote = getActivity().getSupportFragmentManager().findFragmentByTag(QuoteFragment.fragmentTag());
        if (quote != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(quote).commit();
        }
    }

    /**
     * A file picked for the conversation (code 8: fetched from Google Drive) is stored as sent
     * and handed to DialerService to upload and announce.
     */
    void onAttachment(int code, String path) {
        FileQueueEntry entry = new FileQueueEntry();
        // Wrapped in the sender's form, so isFileMessage recognizes this row when the bubble is
        // bound.
        entry.content = "senderSendFILESender:{{{" + path + "}}}";
        entry.number = currentNumber;
        entry.timestamp = System.currentTimeMillis();
        // messageType 0 marks the message as sent by this user. notification 0 keeps it out of the
        // unseen report in loadMessages. deliveryStatus -1 falls to the default case of statusText
        // and reads as sending.
        entry.messageType = 0;
        entry.notification = 0;
        entry.deliveryStatus = -1;
        // The Call-ID joins the millisecond time, the number and a unique suffix as text. The same
        // id goes into the broadcast, so the service's progress and status reach this row.
        entry.callId = entry.timestamp + currentNumber + NetworkUtil.getUniqueSuffix();
        entry.filePath = path;
        // The row is stored before the upload is requested, so the bubble appears even if the
        // upload never starts.
        DataHelper.getInstance(getActivity()).createMessageLog(entry);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Array order: number, an empty group, path, Call-ID, an empty field, then "0".
        intent.putExtra("fileupload", new String[]{currentNumber, "", path, entry.callId, "", "0"});
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // ------------------------------------------------------------------ top bar and panels

    /** Shows the top bar of the mode: the conversation's, the selection's or the search's. */
    void updateToolbar() {
        // Exactly one bar is visible. Selection wins over search, and search wins over the normal
        // bar.
        boolean selecting = toolBarType != ToolBarType.Normal;
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(!selecting && isSearching ? View.VISIBLE : View.GONE);
        normalBar.setVisibility(!selecting && !isSearching ? View.VISIBLE : View.GONE);
        // The count is updated even while the selection bar is hidden, so the bar shows the right
        // number when it opens.
        selectedCountView.setText(String.valueOf(selectedMessageIds.size()));
    }

    /** Leaves selection mode: nothing selected, the conversation's top bar, the options hidden. */
    void exitSelectionMode() {
        selectedMessageIds.clear();
        toolBarType = ToolBarType.Normal;
        updateToolbar();
        // A full rebind, so every row drops its activated state and its tap-to-select listener.
        adapter.notifyDataSetChanged();
        optionsOverlay.post(new ChatHideMoreActions(this));
    }

    /** Selects the message, or unselects it; selection mode lasts while any is selected. */
    void toggleSelection(String callId) {
        // remove returns false when the id was not selected, so this single call toggles the id.
        if (!selectedMessageIds.remove(callId)) {
            selectedMessageIds.add(callId);
        }
        if (selectedMessageIds.isEmpty()) {
            // Unselecting the last message leaves selection mode instead of showing a count of 0.
            exitSelectionMode();
            return;
        }
        toolBarType = ToolBarType.Selection;
        updateToolbar();
        adapter.notifyDataSetChanged();
    }

    /** Ends the search: all messages shown again. */
    void exitSearch() {
        isSearching = false;
        searchInput.setText("");
        updateToolbar();
    }

    void hideBottomPanel() {
        bottomPanel.setVisibility(View.GONE);
    }

    /** Shows the options card, with group (selection actions or send options) in it. */
    private void showOptions(View group) {
        // Compared by identity. Any view other than the two groups hides both of them and shows an
        // empty card.
        menuLayout.setVisibility(group == menuLayout ? View.VISIBLE : View.GONE);
        sendOptionsLayout.setVisibility(group == sendOptionsLayout ? View.VISIBLE : View.GONE);
        optionsLayout.setVisibility(View.VISIBLE);
        optionsOverlay.setVisibility(View.VISIBLE);
    }

    private void showPopup(View popup) {
        popupBackground.setVisibility(View.VISIBLE);
        popup.setVisibility(View.VISIBLE);
    }

    /** Before the conversation is left: playback stops, the quote is dropped, the keyboard hides. */
    void prepareToLeave() {
        stopAudio();
        // Only the static quote state is reset here. The quote view is left as it is, and onCreate
        // resets the same state for the next conversation.
        isQuoting = false;
        quotedMessageId = null;
        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was shown.
        keyboard.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /** Deletes every message of the conversation on this device. */
    void clearChat() {
        // Deletes only the rows on this device. Nothing is sent to the other party.
        DataHelper.getInstance(getActivity()).deleteMessagesByNumber(currentNumber);
    }

    private String getContactName() {
        String name = ContactUtil.getContactName(getActivity(), currentNumber);
        // Falls back to the raw number when the contact is unknown or has no name.
        return TextUtils.isEmpty(name) ? currentNumber : name;
    }

    /**
     * Edits the first selected message in MessageEditDialog: only a text this user sent can be
     * edited; the edit goes out with the next edit count.
     */
    private void editSelectedMessage() {
        if (selectedMessageIds.size() == 0) {
            AppLog.show(getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        // Even with several messages selected, only the first row the cursor returns is
        // considered.
        Cursor cursor = XDatabaseManager.MessageDao.MessageLookups.getMessagesForCallers(selectedMessageIds);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
            long time = cursor.getLong(cursor.getColumnIndex("date"));
            int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
            String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
            int editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            String callerId = cursor.getString(cursor.getColumnIndex("callerid"));
            MimeType type = MimeTypeHelper.getMimeType(content);
            // The checks run in order: a row with a file path is refused first, then a received
            // message, then a location or location request. Each refusal also leaves selection
            // mode. Only a sent text reaches the dialog.
            if (filePath != null) {
                AppLog.show(getString(R.string.fileCannotBeEdited));
                exitSelectionMode();
            } else if (messageType == 1) {
                AppLog.show(getString(R.string.receivedMessageCannotBeEdited));
                exitSelectionMode();
            } else if (type == MimeType.Location || type == MimeType.LocationRequest) {
                AppLog.show(getString(R.string.locationMessageNotEditable));
                exitSelectionMode();
            } else if (messageType == 0) {
                MessageEditDialog dialog = new MessageEditDialog(getActivity());
                dialog.titleText = getString(R.string.edit);
                dialog.inputText = content;
                // The save listener gets the caller id, the original send time and the current
                // edit count that sendEdit needs.
                dialog.setPositiveButton(getString(R.string.ok), new ChatEditSaveListener(this, dialog, callerId, time, editCount));
                dialog.setNegativeButton(getString(R.string.neverMind), new ChatEditCancelListener(this, dialog));
                dialog.show();
            }
        }
        // Closed on every path, including a cursor with no rows.
        cursor.close();
    }

    // ------------------------------------------------------------------ audio

    /** Plays the audio message of the holder's row, or stops it when it is the one playing. */
    void playAudio(MessageAdapter.MediaViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Read before stopAudio clears it. Tapping the playing row only stops it; tapping another
        // row stops the first one and starts this one.
        boolean wasPlaying = mediaPlayer != null && playingPosition == position;
        stopAudio();
        if (wasPlaying) {
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(holder.message.mediaPath);
            // prepare is synchronous and reads the local file on the UI thread. A failure goes to
            // the catch, which shows a toast, and nothing is playing.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    new AudioPlaybackEnd(holder).run();
                }
            });
            audioPosition = 0;
            audioDuration = player.getDuration();
            // The fields are set only after prepare has succeeded, so a bad file leaves no
            // half-set playback state.
            mediaPlayer = player;
            playingPosition = position;
            player.start();
            // This holder is changed directly, without a rebind, so the icon and seek bar respond
            // at once.
            holder.playButton.setImageResource(R.drawable.ic_message_audio_pause);
            holder.audioSeekBar.setEnabled(true);
            new Thread(new AudioProgressUpdater(holder)).start();
        } catch (Exception e) {
            AppLog.show(getString(R.string.somethingWentWrong));
            e.printStackTrace();
        }
    }

    /**
     * Opens the file of a file message on this device: a video in VideoPlayerActivity, any other
     * file in an app for its type.
     */
    void openFile(MessageRow row) {
        if (row.mimeType == MimeType.Video) {
            // Videos play in the app's own player from the path. Any other file goes to
            // openAttachment, which takes its file branch because Uri.fromFile never returns null.
            startActivity(new Intent(getActivity(), VideoPlayerActivity.class).putExtra("FILE_PATH", row.mediaPath));
        } else {
            LocationRequestDetector.openAttachment(getActivity(), row.mimeType, row.body, Uri.fromFile(new File(row.mediaPath)));
        }
    }

    /** Starts recording a voice message into the chat files' folder while the microphone is held. */
    private void startRecording() {
        recorder = VoiceRecorder.start();
        // A null recorder means recording did not start. The hint stays hidden, and on release
        // stopRecording returns false, so the release counts as a click.
        if (recorder == null) {
            return;
        }
        ((TextView) hintView).setText(R.string.recording);
        hintView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the recording: sent as a voice message when held long enough (true), else dropped
     * (false, as when nothing records).
     */
    private boolean stopRecording() {
        if (recorder == null) {
            return false;
        }
        // stop reports whether the press lasted long enough to keep the recording. The file path
        // is read before the recorder reference is dropped.
        boolean held = recorder.stop();
        String path = recorder.file.getAbsolutePath();
        recorder = null;
        hintView.setVisibility(View.GONE);
        ((TextView) hintView).setText(R.string.holdToRecord);
        if (held) {
            // The voice note takes the same path as a picked file: it is stored as a sender file
            // message and uploaded.
            onAttachment(0, path);
        }
        return held;
    }

    /** Stops and releases the player; the progress loop of the row that played then ends. */
    private void stopAudio() {
        MediaPlayer player = mediaPlayer;
        // Reset before release, so from the next bind on every row shows as stopped.
        mediaPlayer = null;
        playingPosition = -1;
        if (player != null) {
            player.release();
        }
    }

    // ------------------------------------------------------------------ actions of the bars, menus and bubbles

    /** Opens the chat's info: the contact, its shared media, notifications and background. */
    static void openChatInfo(MessageFragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ChatInfoDetailsActivity.class);
        // Uses the static currentNumber, not this fragment's arguments.
        intent.putExtra("KEY_NUMBER", currentNumber);
        intent.putExtra("CONTACT_IMAGE_PATH", ProfilePhotos.getProfilePhotoPath(fragment.getActivity(), currentNumber));
        intent.putExtra("username", fragment.getContactName());
        fragment.startActivity(intent);
    }

    /** Opens the conversation's menu (media, search, contact, mute, wallpaper, clear). */
    static void showConversationMenu(MessageFragment fragment) {
        PopupMenu menu = new PopupMenu(fragment.getActivity(), fragment.moreButton);
        menu.inflate(R.menu.menu_message_fragment);
        menu.setOnMenuItemClickListener(new ChatMenuListener(fragment));
        // The dismiss listener runs both when an item is picked and when the user taps outside, so
        // the shade always goes away.
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popup) {
                fragment.morePanel.setVisibility(View.GONE);
            }
        });
        // The shade is shown before the menu, so it sits behind the menu while the menu is open.
        fragment.morePanel.setVisibility(View.VISIBLE);
        menu.show();
    }

    /** Opens the attachment popup: gallery, a contact or a Drive file to send. */
    static void showAttachmentPopup(MessageFragment fragment) {
        fragment.showPopup(fragment.primaryPopup);
    }

    /** Shows or hides the emoticon keyboard under the input. */
    static void toggleEmoticonPanel(MessageFragment fragment) {
        if (fragment.bottomPanel.getVisibility() == View.VISIBLE) {
            fragment.hideBottomPanel();
            return;
        }
        // The keyboard fragment is added only once and then kept. commitNow makes sure it exists
        // before the panel is shown.
        if (fragment.getChildFragmentManager().findFragmentById(R.id.emoticonPanel) == null) {
            fragment.getChildFragmentManager().beginTransaction().replace(R.id.emoticonPanel, EmoticonsKeyboardFragment.getInstance()).commitNow();
        }
        fragment.bottomPanel.setVisibility(View.VISIBLE);
    }

    /** Opens the input's more popup: ask the other party for their location. */
    static void showInputMorePopup(MessageFragment fragment) {
        fragment.showPopup(fragment.secondaryPopup);
    }

    /** Opens the contact's details. */
    static void showContactDetails(MessageFragment fragment) {
        CallHelper.showContactDetails(fragment.getActivity(), null, currentNumber);
    }

    /** Opens the media, documents and links shared in the conversation. */
    static void openSharedMedia(MessageFragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), MediaDetailsActivity.class);
        intent.putExtra("CONTACT_NUMBER", currentNumber);
        intent.putExtra("CONTACT_NAME", fragment.getContactName());
        fragment.startActivity(intent);
    }

    /** Starts searching the conversation: the search field replaces the top bar. */
    static void startSearch(MessageFragment fragment) {
        fragment.isSearching = true;
        fragment.updateToolbar();
        // Focus moves to the search field. Typing there goes through ChatSearchWatcher, registered
        // in onCreateView.
        fragment.searchInput.requestFocus();
    }

    /** Picks a background picture for the conversation. */
    static void pickWallpaper(MessageFragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ChatBackgroundSelectionActivity.class);
        intent.putExtra("KEY_CHAT_BACKGROUND_PICK_FOR", currentNumber);
        fragment.startActivity(intent);
    }

    /** Shows only the messages containing typedText. */
    static void filterMessages(MessageFragment fragment) {
        // The filter is applied while the rows are loaded, so filtering means a full reload from
        // the table.
        fragment.loadMessages();
    }

    /** Opens a map at the location. */
    static void openMap(MessageFragment fragment, double latitude, double longitude) {
        // The point is built by joining the two doubles, as in "42.87,74.6", and then used as in
        // openAttachment.
        String point = latitude + "," + longitude;
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
    }

    /**
     * Deletes the message (sent to number at time) for everyone: it goes out again as an edit
     * with edit count -1, which removes it on the other side. The caller deletes it here.
     */
    static void deleteForEveryone(MessageFragment fragment, String number, String content, String callerId, long time, int conversationType) {
        sendEdit(fragment, number, content, callerId, time, DELETE_FOR_EVERYONE, conversationType);
    }

    /** Sends the edited text of the message callerId (sent at time) as its editCount-th edit. */
    static void sendEdit(MessageFragment fragment, String number, String text, String callerId, long time, int editCount, int conversationType) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Array order: number, caller id, text, time, edit count, encrypted flag, all as strings.
        intent.putExtra("editoutgoingmessage", new String[]{number, callerId, text, String.valueOf(time),
                String.valueOf(editCount), String.valueOf(conversationType)});
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
    }

    /**
     * Asks DialerService to transfer a file message again (key "filedownloadretry" or
     * "fileuploadretry"): number, group, the file's path, the message's caller id and its text.
     */
    static void retryTransfer(MessageFragment fragment, String key, String number, String group, String path, String callId, String body) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Only the key tells the service the direction. The array has the same shape for both.
        intent.putExtra(key, new String[]{number, group, path, callId, body});
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
    }

    /** Sets the row playing; -1 (playback over) releases the player. */
    static void setPlayingPosition(MessageFragment fragment, int position) {
        // For -1, stopAudio runs before the assignment and sets -1 itself. Any other position only
        // moves the marker, and the player keeps running.
        if (position == -1) {
            fragment.stopAudio();
        }
        fragment.playingPosition = position;
    }

    /** Shows or hides the selection's more actions (copy, forward, share). */
    static void toggleMoreActions(MessageFragment fragment) {
        // optionsLayout is shared with the send options, so a card opened for those is also closed
        // by this toggle.
        if (fragment.optionsLayout.getVisibility() == View.VISIBLE) {
            new ChatHideMoreActions(fragment).run();
        } else {
            fragment.showOptions(fragment.menuLayout);
        }
    }

    /** Mutes the conversation's notifications until unmuted, or unmutes it. */
    static void toggleMute(MessageFragment fragment) {
        String key = currentNumber + "NOTIFICATION_MUTE_STATUS";
        // Any stored time still in the future means muted. Muting stores Long.MAX_VALUE, which
        // never passes, so the mute lasts until toggled. A time already past counts as unmuted.
        if (ProfilePrefs.getLong(key) > System.currentTimeMillis()) {
            ProfilePrefs.removeKey(key);
            AppLog.show(fragment.getString(R.string.unmuted));
        } else {
            ProfilePrefs.setLong(key, Long.MAX_VALUE);
            AppLog.show(fragment.getString(R.string.muted));
        }
    }

    // ------------------------------------------------------------------ rows

    /** One message of the conversation as the list shows it. */
    static final class MessageRow {
        /** 0 sent by this user, 1 received. */
        final int direction;
        final String callId;
        final String body;
        /** The file of a file message on this device, or null. */
        final String mediaPath;
        final int deliveryStatus;
        final long time;
        final boolean edited;
        final MimeType mimeType;
        final String qcid;
        final String quotePreview;
        final String quoteFrom;

        MessageRow(Cursor cursor) {
            direction = cursor.getInt(cursor.getColumnIndex("messagetype"));
            callId = cursor.getString(cursor.getColumnIndex("callerid"));
            String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
            // A null content becomes an empty string, so the search and the prefix tests never get
            // null.
            body = content == null ? "" : content;
            mediaPath = cursor.getString(cursor.getColumnIndex("filepath"));
            deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            time = cursor.getLong(cursor.getColumnIndex("date"));
            // Only a positive edit count marks the row as edited. 0 and -1 do not.
            edited = cursor.getInt(cursor.getColumnIndex("editcount")) > 0;
            // The kind comes from the stored mime_type column. editSelectedMessage instead works
            // it out from the text.
            mimeType = MimeTypeHelper.fromMimeString(cursor.getString(cursor.getColumnIndex("mime_type")));
            qcid = cursor.getString(cursor.getColumnIndex("qcid"));
            quotePreview = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
            quoteFrom = cursor.getString(cursor.getColumnIndex("quote_from_user"));
        }
    }

    /** The strip of the contacts picked for the conversation (selectedNumbers). */
    static final class SelectedContactsList {
        final SelectedContactsAdapter adapter;

        SelectedContactsList(MessageFragment fragment, ListView view) {
            adapter = new SelectedContactsAdapter(fragment, view);
            view.setAdapter(adapter);
        }
    }

    /** Lists the fragment's selectedNumbers. */
    static final class SelectedContactsAdapter extends ArrayAdapter<String> implements Refreshable {
        private final MessageFragment fragment;

        SelectedContactsAdapter(MessageFragment fragment, ListView view) {
            super(view.getContext(), android.R.layout.simple_list_item_1);
            this.fragment = fragment;
        }

        @Override
        public void refresh() {
            // Rebuilt from selectedNumbers each time. A null list leaves the strip empty.
            clear();
            if (fragment.selectedNumbers != null) {
                addAll(fragment.selectedNumbers);
            }
            notifyDataSetChanged();
        }
    }

    /** The conversation's rows: messages, and call records (CallViewHolder). */
    static final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final MessageFragment fragment;

        MessageAdapter(MessageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getItemCount() {
            return fragment.messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Call rows get their own view type, 1, so a call holder is never recycled into a
            // message bubble and the other way round.
            return fragment.messages.get(position).mimeType == MimeType.Call ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                return new CallViewHolder(this, inflater.inflate(R.layout.message_call_item, parent, false));
            }
            return new MediaViewHolder(this, inflater.inflate(R.layout.message_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageRow row = fragment.messages.get(position);
            if (holder instanceof CallViewHolder) {
                ((CallViewHolder) holder).bind(row);
            } else {
                ((MediaViewHolder) holder).bind(row, position);
            }
            // The activated state marks a selected row. It is set on every bind because holders
            // are reused.
            holder.itemView.setActivated(fragment.selectedMessageIds.contains(row.callId));
            // The listener captures this row's caller id, so it is set again on each bind.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fragment.toggleSelection(row.callId);
                    return true;
                }
            });
        }

        /** A call record in the conversation; a tap calls the number back the same way. */
        static final class CallViewHolder extends RecyclerView.ViewHolder {
            final MessageAdapter adapter;
            final TextView callText;

            CallViewHolder(MessageAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                callText = (TextView) view.findViewById(R.id.tvCallText);
            }

            void bind(MessageRow row) {
                // Strips the call wrapper from both ends. For example "<<<{{<<<Voice call>>>}}>>>"
                // becomes "Voice call", and the time follows after two spaces.
                String contentType = row.body.replace("<<<{{<<<", "").replace(">>>}}>>>", "");
                callText.setText(contentType + "  " + DateFormatter.formatTime(row.time));
                // The stripped text is what ChatCallRecordListener receives.
                callText.setOnClickListener(new ChatCallRecordListener(this, contentType));
            }
        }

        /**
         * A message bubble: its text (with the quote it answers), an audio message's player, a
         * file's transfer retry, and its time and state.
         */
        static final class MediaViewHolder extends RecyclerView.ViewHolder {
            final MessageAdapter adapter;
            final LinearLayout bubble;
            final TextView quoteText;
            final TextView bodyText;
            final View audioRow;
            final ImageView playButton;
            final SeekBar audioSeekBar;
            final TextView timeText;
            final View retryButton;
            final TextView progressText;
            final TextView metaText;
            /**
             * The row bound last. Listeners read it when tapped, so they act on whatever row the
             * holder shows at that moment.
             */
            MessageRow message;

            MediaViewHolder(MessageAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                bubble = (LinearLayout) view.findViewById(R.id.bubble);
                quoteText = (TextView) view.findViewById(R.id.tvQuote);
                bodyText = (TextView) view.findViewById(R.id.tvBody);
                audioRow = view.findViewById(R.id.audioRow);
                playButton = (ImageView) view.findViewById(R.id.ivPlay);
                audioSeekBar = (SeekBar) view.findViewById(R.id.sbAudio);
                timeText = (TextView) view.findViewById(R.id.tvAudioTime);
                retryButton = view.findViewById(R.id.ibRetry);
                progressText = (TextView) view.findViewById(R.id.tvProgress);
                metaText = (TextView) view.findViewById(R.id.tvMeta);
                // Listeners that need only the holder are set once here. Listeners that depend on
                // the row are set again in bind.
                audioSeekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.fragment.playAudio(MediaViewHolder.this);
                    }
                });
                retryButton.setOnClickListener(new MediaRetryTransferClickListener(this));
            }

            void bind(MessageRow row, int position) {
                MessageFragment fragment = adapter.fragment;
                message = row;
                ((LinearLayout) itemView).setGravity(row.direction == 1 ? Gravity.START : Gravity.END);
                bubble.setBackgroundResource(row.direction == 1 ? R.color.bubbleReceived : R.color.bubbleSent);
                // The quote shows only when there is both a quoted id and a stored preview. An
                // empty qcid hides it even if a preview exists.
                boolean quoting = !TextUtils.isEmpty(row.qcid) && row.quotePreview != null;
                quoteText.setVisibility(quoting ? View.VISIBLE : View.GONE);
                if (quoting) {
                    quoteText.setText(row.quoteFrom + ": " + row.quotePreview);
                }
                bodyText.setText(row.body);
                // Resets everything an earlier row may have left on this recycled holder: the
                // click listener, the clickable flag, the visibility and the top icon.
                bodyText.setOnClickListener(null);
                bodyText.setClickable(false);
                bodyText.setVisibility(View.VISIBLE);
                bodyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The disk is checked on each bind, so a file deleted outside the app shows as
                // missing on the next bind.
                boolean fileHere = row.mediaPath != null && new File(row.mediaPath).exists();
                // An audio message without its file falls back to its name and the retry button
                // instead of the player.
                boolean audio = row.mimeType == MimeType.Audio && fileHere;
                audioRow.setVisibility(audio ? View.VISIBLE : View.GONE);
                if (audio) {
                    boolean playing = fragment.mediaPlayer != null && fragment.playingPosition == position;
                    playButton.setImageResource(playing ? R.drawable.ic_message_audio_pause : R.drawable.ic_message_audio_play);
                    // When not playing, a maximum of 1 and progress 0 show an empty bar.
                    audioSeekBar.setMax(playing ? AudioPlayer.duration : 1);
                    audioSeekBar.setProgress(playing ? AudioPlayer.position : 0);
                    audioSeekBar.setEnabled(playing);
                    // When not playing, the time slot shows FileSizeFormat's text for the file
                    // instead of a position.
                    timeText.setText(playing ? DateFormatter.formatDuration(AudioPlayer.position) : FileSizeFormat.format(row.mediaPath));
                }
                boolean file = MessageContentUtil.isFileMessage(row.body);
                // Missing means received and not on disk. A sent file never counts as missing.
                boolean missing = file && row.direction == 1 && !fileHere;
                // Retry shows for a missing received file, or for a sent file with status 404,
                // which reads as failed. A sent file at 200 shows no retry.
                retryButton.setVisibility(missing || (file && row.direction == 0 && row.deliveryStatus == 404) ? View.VISIBLE : View.GONE);
                // a file by its name (an audio message by its player), a location by its mark
                if (file) {
                    bodyText.setText(new File(FileNameUtil.extractFileName(row.body)).getName());
                    // The name of an audio file is hidden while its player is shown.
                    bodyText.setVisibility(audio ? View.GONE : View.VISIBLE);
                } else if (row.mimeType == MimeType.Location) {
                    bodyText.setText(R.string.location);
                    bodyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_group_location, 0, 0);
                } else if (row.mimeType == MimeType.LocationRequest) {
                    bodyText.setText(row.direction == 1 ? R.string.youHaveReceivedLocationRequest : R.string.askForLocation);
                }
                String progress = fragment.transferProgress.get(row.callId);
                // The percentage shows while a transfer value is known and the row is neither
                // delivered (200) nor failed (404). Once either status arrives the value is
                // hidden, although it stays in the map.
                progressText.setVisibility(progress != null && row.deliveryStatus != 200 && row.deliveryStatus != 404 ? View.VISIBLE : View.GONE);
                progressText.setText(progress);
                // Click targets, first match wins: a missing file downloads, a file on disk opens,
                // a location opens the map, a request opens the answer dialog. Audio with its file
                // gets no body click, because its body is hidden.
                if (missing) {
                    bodyText.setOnClickListener(new MediaDownloadClickListener(this));
                } else if (file && fileHere && !audio) {
                    bodyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.fragment.openFile(message);
                        }
                    });
                } else if (row.mimeType == MimeType.Location) {
                    LatLng location = parseLocation(row.body);
                    // A location text that does not parse leaves the body with no click action.
                    if (location != null) {
                        bodyText.setOnClickListener(new MediaLocationClickListener(this, location));
                    }
                } else if (row.mimeType == MimeType.LocationRequest) {
                    bodyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(fragment.getActivity())
                                    .setTitle(R.string.location)
                                    .setMessage(R.string.askForLocation)
                                    .setPositiveButton(R.string.ok, new LocationRequestAnswerListener(MediaViewHolder.this))
                                    .setNegativeButton(R.string.neverMind, new LocationRequestDismissListener(MediaViewHolder.this))
                                    .show();
                        }
                    });
                }
                // In selection mode this replaces any listener set above, so a tap selects the
                // message instead of opening it.
                if (fragment.toolBarType != ToolBarType.Normal) {
                    bodyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.toggleSelection(row.callId);
                        }
                    });
                }
                // Set on every bind. Taps outside the body select the message only in selection
                // mode and do nothing otherwise.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment.toolBarType != ToolBarType.Normal) {
                            fragment.toggleSelection(row.callId);
                        }
                    }
                });
                // Reads "<time> edited <status>" for a sent message that was edited. Received rows
                // show no status word.
                metaText.setText(DateFormatter.formatTime(row.time) + (row.edited ? " " + fragment.getString(R.string.edited) : "")
                        + (row.direction == 0 ? " " + fragment.getString(statusText(row.deliveryStatus)) : ""));
            }

            /** "location:{{latitude,longitude}}" as a point, or null when it holds none. */
            private static LatLng parseLocation(String body) {
                // Removes the wrapper and splits on commas, so "location:{{42.8,74.6}}" gives 42.8
                // and 74.6. Any parts after the second are ignored.
                String[] parts = body.replace("location:{{", "").replace("}}", "").split(",");
                try {
                    return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
                } catch (RuntimeException e) {
                    return null;
                }
            }

            /** The word for a sent message's delivery status. */
            private static int statusText(int deliveryStatus) {
                // Any status not listed, including the -1 that onAttachment stores, reads as
                // sending.
                switch (deliveryStatus) {
                    case SEEN:
                        return R.string.seen;
                    case 200:
                        return R.string.delivered;
                    case 404:
                        return R.string.failed;
                    default:
                        return R.string.sending;
                }
            }
        }
    }
}
