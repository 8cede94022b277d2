/*
 * Shows one group conversation and lets this user write to it, keeping the screen in step with the
 * stored group_messages rows. Requests leave as local broadcasts on the dialer intent, mostly
 * through sendToDialer. Results come back as database changes, and the content observer turns each
 * change into a full reload of the adapter's list; typing, membership and transfer progress arrive
 * as separate local broadcasts. onResume registers the receivers and the observer and redraws
 * everything, and onPause undoes those registrations, so nothing here updates while the screen is
 * paused. The static flags and the static quote state outlive any one instance, which is why the
 * leaving steps reset them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ActivityNotFoundException;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.google.android.gms.maps.model.LatLng;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.dialogues.MuteDialog;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonsKeyboardFragment;
import com.elvalio.itelmobiledialer.ims.fileImport.FileImportHelper;
import com.elvalio.itelmobiledialer.model.ChatMessage;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.FileSizeFormat;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A group conversation: the group's messages from group_messages (sent, received and the group's
 * own notices), an input that sends to the group through DialerService, and the group's actions
 * (on selected messages: quote, edit, delete, copy, forward, open, info; on the bar: members,
 * the more menu, search; under the input: attachments, voice messages, emoticons). It keeps up
 * with the group: new and changed rows (the messages URI), typing, member changes and the group
 * being left (DialerService's message broadcasts), and sends seen receipts for what it shows.
 * <p>
 * Its statics tell the services which group is on screen, so that they store messages for it as
 * seen and show no notification. Most of its listeners and tasks are the Group* classes beside
 * it (the bars', the panels' and the rows').
 */
public class MessageFragmentGroup extends Fragment {

    /** The bar's modes: the group's own bar, messages being selected, a search. */
    public enum ToolBarType {
        /**
         * Only Search makes reload filter by searchText and keeps it from scrolling to the end;
         * only Selection makes a tap on a row toggle its selection.
         */
        Normal, Selection, Search
    }

    /**
     * Argument keys: a group id opens a stored group; without one, onCreate builds a new group
     * from the name and numbers.
     */
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_GROUP_NAME = "GROUP_NAME";
    private static final String KEY_SELECTED_NUMBERS = "SELECTED_NUMBERS";
    /**
     * Action of every request sent from here: sendToDialer puts a single string-array extra on it,
     * while the typing and seen signals use plain extras instead.
     */
    private static final String DIALER_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";
    /**
     * Its broadcasts reach this screen only between onResume and onPause, the window in which the
     * receiver is registered.
     */
    private static final String MESSAGE_INTENT = "com.elvalio.itelmobiledialer.messageintent";
    /** How long "is typing" stays after the last typing signal. */
    private static final long TYPING_SHOWN_MS = 3000;
    /** How long the overlay's hint stays. */
    private static final long HINT_SHOWN_MS = 1500;

    /** True while a group conversation is on screen. */
    public static boolean isVisible = false;
    /** The id of the group on screen (or last on screen). */
    public static String currentGroupId;
    /** True while a message is quoted above the input; the next message sent quotes it. */
    static boolean isQuoting = false;
    /** The caller id of the quoted message. */
    static String quotedMessageId;
    /** The conversations of this screen are group conversations (picks the requests' kind). */
    static final boolean isGroup = true;
    /** What group_messages stores as the number of this user's own messages (none). */
    public static final String SELF_NUMBER = "";

    /** Caller ids of the messages selected. */
    ArrayList<String> selectedMessageIds = new ArrayList<>();
    /** Contacts chosen by the host to pass the next message on to (shown in selectedContactsView). */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    /**
     * Changed only by toggleSelection, startSearch and exitSelectionMode, and each of them calls
     * showBars afterwards so the bars match the mode.
     */
    ToolBarType toolBarType = ToolBarType.Normal;
    /** True while a panel under the input (attachments, recording, emoticons) is open. */
    boolean panelOpen;
    /** True while the next message goes to the chosen contacts instead of the group. */
    boolean isForwarding;
    /** The search typed, while searching. */
    String searchText = "";
    /**
     * Package-visible, like the views below, so the listener classes beside this one can read and
     * change it.
     */
    EditText messageInput;
    SelectedContactsList selectedContactsList;
    /**
     * Panels and overlays that this class and the runnables beside it show and hide; panelOpen is
     * meant to follow the three panels under the input.
     */
    View optionsMenu, selectedContactsView, quoteHolder, attachmentPanel, recordPanel, stickerPanel,
            replyBar, recordingIndicator, micButton, overlay, overlayLabel, overlayHint;
    /** The audio message playing, or null. */
    MediaPlayer player;
    /** The list position of the audio message playing, -1 when none. */
    int playingPosition = -1;
    /**
     * currentPosition is reset to 0 each time play() starts a clip.
     */
    int duration, currentPosition;
    AudioPlayer audioPlayer = new AudioPlayer();
    /** How far each file transfer has got (e.g. "25%"), by the Call-ID of its message. */
    final HashMap<String, String> transferProgress = new HashMap<>();

    /**
     * Set once in onCreate, either from the arguments or from createGroup; every query and request
     * on this screen is scoped to it.
     */
    private String groupId;
    private MessageAdapter adapter;
    private RecyclerView messageList;
    private View normalBar, selectionBar, selectionMenu;
    private EditText searchInput;
    private TextView nameView, membersView, selectedCountView;
    private ImageView wallpaperView;
    /**
     * Main-thread handler, so the observer's onChange and the typing timeout both run on the UI
     * thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once per fragment, so onPause can unregister the very instances that onResume
     * registered.
     */
    private final MessageReceiver messageReceiver = new MessageReceiver(this);
    private final MessageObserver messageObserver = new MessageObserver(this, handler);
    private final ProgressReceiver progressReceiver = new ProgressReceiver(this);
    private final Runnable hideTyping = new HideTyping(this);
    /**
     * Non-null only between a startRecording whose VoiceRecorder.start succeeded and the
     * stopRecording that ends it.
     */
    VoiceRecorder recorder;

    /** The conversation of the stored group groupId. */
    public static MessageFragmentGroup newInstance(String groupId) {
        // Only the id is passed, so onCreate takes the stored-group path and creates nothing.
        Bundle arguments = new Bundle();
        arguments.putString(KEY_GROUP_ID, groupId);
        MessageFragmentGroup fragment = new MessageFragmentGroup();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The conversation of a new group named groupName of the numbers and this user: when it is
     * created, it stores the group and asks DialerService to announce it to the members.
     */
    public static MessageFragmentGroup forNewGroup(String groupName, ArrayList<String> numbers) {
        // No group id is stored in the arguments, so onCreate takes the creation path the first
        // time the fragment is created.
        Bundle arguments = new Bundle();
        arguments.putString(KEY_GROUP_NAME, groupName);
        arguments.putStringArrayList(KEY_SELECTED_NUMBERS, numbers);
        MessageFragmentGroup fragment = new MessageFragmentGroup();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Requires the arguments set by one of the two factories above.
        groupId = arguments.getString(KEY_GROUP_ID);
        if (groupId == null) {
            // On this path the group row is written and its announcement requested before the id
            // is known to anything else.
            groupId = createGroup(arguments.getString(KEY_GROUP_NAME), arguments.getStringArrayList(KEY_SELECTED_NUMBERS));
            // made once: a re-created screen opens the group
            arguments.putString(KEY_GROUP_ID, groupId);
        }
        // Set already at creation, not only on resume.
        currentGroupId = groupId;
    }

    /** Stores a group of numbers and this user, named name, and asks for it to be announced; returns its id. */
    private String createGroup(String name, ArrayList<String> numbers) {
        // The new id is this user's number followed by the current time in milliseconds: number
        // "100" at millisecond 42 gives "10042".
        String me = UserSession.getUserNumber();
        String id = me + System.currentTimeMillis();
        // Insertion order puts this user first, and the set drops duplicates, such as a number
        // chosen twice or a chosen number that normalizes to this user's own.
        LinkedHashSet<String> members = new LinkedHashSet<>();
        members.add(me);
        for (String number : numbers) {
            members.add(NetworkUtil.normalizeNumber(number));
        }
        // Members are stored as one ';'-joined string with the creator first. The row is written
        // before the announcement is requested, so showGroup and reload can read the group at
        // once.
        DataHelper.getInstance(getActivity()).createGroup(id, id, name, TextUtils.join(";", members), me, 1, "1", 0);
        sendToDialer("creategroup", id, name, "0");
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_group, container, false);
        wallpaperView = (ImageView) view.findViewById(R.id.ivChatWallpaper);
        normalBar = view.findViewById(R.id.normalBar);
        selectionBar = view.findViewById(R.id.selectionBar);
        selectionMenu = view.findViewById(R.id.selectionMenu);
        searchInput = (EditText) view.findViewById(R.id.etSearch);
        nameView = (TextView) view.findViewById(R.id.tvGroupName);
        membersView = (TextView) view.findViewById(R.id.tvGroupMembers);
        selectedCountView = (TextView) view.findViewById(R.id.tvSelectedCount);
        messageList = (RecyclerView) view.findViewById(R.id.rvMessages);
        messageInput = (EditText) view.findViewById(R.id.etMessage);
        optionsMenu = view.findViewById(R.id.optionsMenu);
        selectedContactsView = view.findViewById(R.id.selectedContactsView);
        quoteHolder = view.findViewById(R.id.messageQuoteHolder);
        attachmentPanel = view.findViewById(R.id.attachmentPanel);
        recordPanel = view.findViewById(R.id.recordPanel);
        stickerPanel = view.findViewById(R.id.stickerPanel);
        replyBar = view.findViewById(R.id.tvTyping);
        recordingIndicator = view.findViewById(R.id.ivRecordingIndicator);
        micButton = view.findViewById(R.id.ivMic);
        overlay = view.findViewById(R.id.overlay);
        overlayLabel = view.findViewById(R.id.tvOverlayLabel);
        overlayHint = view.findViewById(R.id.tvOverlayHint);
        // Built here, so cancelForwarding and the forwarding branch of onResume rely on
        // onCreateView having run first.
        selectedContactsList = new SelectedContactsList(this, (ListView) view.findViewById(R.id.lvSelectedContacts));

        adapter = new MessageAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short conversation against the input, with the newest
        // message at the bottom.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(adapter);

        // the bars
        view.findViewById(R.id.ivBack).setOnClickListener(new GroupBackClickListener(this));
        view.findViewById(R.id.ivContacts).setOnClickListener(new GroupContactsClickListener(this));
        view.findViewById(R.id.ivMore).setOnClickListener(new GroupMoreClickListener(this));
        view.findViewById(R.id.btnQuote).setOnClickListener(new GroupQuoteClickListener(this));
        view.findViewById(R.id.ivSelectionMenu).setOnClickListener(new GroupSelectionMenuClickListener(this));
        view.findViewById(R.id.btnEdit).setOnClickListener(new GroupEditClickListener(this));
        view.findViewById(R.id.btnDelete).setOnClickListener(new GroupDeleteClickListener(this));
        // One listener shared by many buttons; it dispatches on the clicked view's id.
        ButtonListener buttons = new ButtonListener(this);
        view.findViewById(R.id.btnInfo).setOnClickListener(buttons);
        view.findViewById(R.id.btnCopy).setOnClickListener(new GroupCopyClickListener(this));
        view.findViewById(R.id.btnForward).setOnClickListener(new GroupForwardClickListener(this));
        view.findViewById(R.id.btnOpen).setOnClickListener(new GroupOpenAttachmentClickListener(this));
        searchInput.addTextChangedListener(new GroupSearchWatcher(this));

        // the input and its panels
        messageInput.setOnClickListener(new GroupInputClickListener(this));
        // Fires on every change of the input, including the programmatic ones below and in send.
        messageInput.addTextChangedListener(new TypingWatcher(this));
        view.findViewById(R.id.ivSend).setOnClickListener(buttons);
        view.findViewById(R.id.ivQuickOptions).setOnClickListener(new GroupQuickOptionsClickListener(this));
        view.findViewById(R.id.ivAttach).setOnClickListener(new GroupAttachClickListener(this));
        micButton.setOnClickListener(buttons);
        view.findViewById(R.id.btnOptionEmoticons).setOnClickListener(buttons);
        view.findViewById(R.id.btnOptionVoice).setOnClickListener(buttons);
        view.findViewById(R.id.btnOptionAttach).setOnClickListener(buttons);
        view.findViewById(R.id.btnAttachGallery).setOnClickListener(buttons);
        view.findViewById(R.id.btnAttachContact).setOnClickListener(buttons);
        view.findViewById(R.id.btnAttachDrive).setOnClickListener(buttons);
        // A touch listener instead of a click listener, because pressing starts the recording and
        // letting go ends it.
        view.findViewById(R.id.btnHoldToRecord).setOnTouchListener(new RecordTouch(this));

        // setText triggers TypingWatcher, but its isResumed check is false during onCreateView, so
        // restoring a draft sends no typing signal.
        messageInput.setText(ImsInitializer.takeDraft(groupId));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isVisible is true only between onResume and onPause; currentGroupId is refreshed because
        // another group's screen may have set it meanwhile.
        isVisible = true;
        currentGroupId = groupId;
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter(MESSAGE_INTENT));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));
        // With notifyForDescendants true, a change to any URI under MESSAGES_URI triggers a
        // reload, not only one for this group.
        getActivity().getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, true, messageObserver);
        // The key is the group id followed by "CHAT_BACKGROUND_URI"; an empty value leaves the
        // wallpaper view as it is.
        String wallpaper = AccountPreferences.getString(groupId + "CHAT_BACKGROUND_URI", "");
        if (!TextUtils.isEmpty(wallpaper)) {
            ImageUtil.loadUriImage(getActivity(), Uri.parse(wallpaper), wallpaperView);
        }
        // Numbers placed in selectedNumbers before resuming switch on forwarding, so the next send
        // goes to those contacts and not to the group.
        if (selectedNumbers != null && !selectedNumbers.isEmpty()) {
            isForwarding = true;
            selectedContactsView.setVisibility(View.VISIBLE);
            selectedContactsList.adapter.refresh();
        }
        // Bar first, then the rows, then the seen receipts, which also mark the rows seen and so
        // may cause one more reload through the observer.
        showGroup();
        reload();
        sendSeenReceipts();
    }

    @Override
    public void onPause() {
        super.onPause();
        // currentGroupId is kept, so it still names the last group shown.
        isVisible = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        getActivity().getContentResolver().unregisterContentObserver(messageObserver);
        // A pending hide of the typing line is dropped so it cannot run while the screen is
        // paused.
        handler.removeCallbacks(hideTyping);
        stopPlayback();
        // A recording still held when the screen pauses is ended here, and it is sent if it was
        // held long enough.
        if (recorder != null) {
            stopRecording();
        }
    }

    // ------------------------------------------------------------------ the group and its messages

    /** The group's name and members in the bar; the input only while this user is a member. */
    private void showGroup() {
        // The bar is rebuilt from the database on every call, so a member change or leaving the
        // group only needs another call.
        DataHelper data = DataHelper.getInstance(getActivity());
        nameView.setText(data.getGroupName(groupId));
        ArrayList<String> names = new ArrayList<>();
        String[] members = data.getGroupMembers(groupId);
        if (members != null) {
            for (String member : members) {
                // This user's own number is shown as the "me" string instead of a name.
                if (member.equals(UserSession.getUserNumber())) {
                    names.add(getString(R.string.me));
                } else if (!TextUtils.isEmpty(member)) {
                    names.add(MemoryCache.nameCache.containsKey(member) ? MemoryCache.nameCache.get(member) : member);
                }
            }
        }
        membersView.setText(TextUtils.join(", ", names));
        // Any nonzero member state counts as membership; zero disables the input and swaps its
        // hint for the not-a-member text.
        boolean member = data.getGroupMemberState(groupId) != 0;
        messageInput.setEnabled(member);
        messageInput.setHint(member ? R.string.typeMessage : R.string.group_not_a_member);
    }

    /** Reads the group's messages (those matching the search while searching) into the list. */
    private void reload() {
        // The selected columns are what each ChatMessage is built from, with messagecontent
        // selected under the name content.
        String sql = "select callerid, number, groupid, ocid, qcid, quote_preview_content, quote_from_user,"
                + " quote_file_path, mime_type, received, date, messagecontent as content, deliverystatus,"
                + " messagetype, filepath, editcount from group_messages where groupid = ?";
        String[] args;
        // The filter applies only in Search with non-empty text: "hi" adds the parameter "%hi%",
        // which matches "oh hi there"; the text is bound as an argument, never joined into the
        // SQL.
        if (toolBarType == ToolBarType.Search && !TextUtils.isEmpty(searchText)) {
            sql += " and messagecontent like ?";
            args = new String[]{groupId, "%" + searchText + "%"};
        } else {
            args = new String[]{groupId};
        }
        // The list is cleared and rebuilt on every reload without diffing, which is why the whole
        // adapter is notified afterwards.
        adapter.messages.clear();
        // Sorted by received time ascending, so the oldest message is first and the newest is
        // last.
        Cursor cursor = DataHelper.getInstance(getActivity()).readableDatabase.rawQuery(sql + " order by received asc", args);
        try {
            while (cursor.moveToNext()) {
                adapter.messages.add(new ChatMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
        // Outside a search the list jumps to the newest message; while searching, the position is
        // left where it is.
        if (toolBarType != ToolBarType.Search && adapter.getItemCount() > 0) {
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /** Tells the senders of the messages received and not yet seen that they are seen. */
    private void sendSeenReceipts() {
        DataHelper data = DataHelper.getInstance(getActivity());
        // Type 1 with notification 1 picks the received messages that are not yet seen.
        Cursor cursor = data.readableDatabase.rawQuery("select callerid from group_messages where groupid = ?"
                + " and messagetype = 1 and notification = 1", new String[]{groupId});
        // The count is taken before iterating, so the database is written below only when
        // something was unseen.
        boolean unseen = cursor.getCount() > 0;
        try {
            while (cursor.moveToNext()) {
                // One broadcast per message, each carrying the group id as "seen" and that
                // message's caller id.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(DIALER_INTENT)
                        .putExtra("seen", groupId).putExtra("callID", cursor.getString(0)).putExtra("isGroup", true));
            }
        } finally {
            cursor.close();
        }
        // If this write notifies the observer, the pass it causes finds no unseen rows, writes
        // nothing, and the chain stops there.
        if (unseen) {
            data.markGroupMessagesSeen(groupId);
        }
    }

    /** A change of the stored messages, or DialerService's news of this group. */
    private void onMessagesChanged() {
        // The observer can still deliver a change after the fragment is detached; without this
        // guard, getActivity() in reload would return null.
        if (!isAdded()) {
            return;
        }
        reload();
        sendSeenReceipts();
    }

    private void onMessageBroadcast(Intent intent) {
        // Typing signals for other groups are ignored; the extra name "typing_mesage" is used
        // exactly as DialerService sends it.
        if (intent.hasExtra("typing_mesage") && groupId.equals(intent.getStringExtra("groupID"))) {
            String number = intent.getStringExtra("typing_mesage");
            String name = MemoryCache.nameCache.containsKey(number) ? MemoryCache.nameCache.get(number) : number;
            ((TextView) replyBar).setText(getString(R.string.group_is_typing, name));
            replyBar.setVisibility(View.VISIBLE);
            // Each signal restarts the window: signals at 0 s and 2 s hide the line at 5 s, not at
            // 3 s.
            handler.removeCallbacks(hideTyping);
            handler.postDelayed(hideTyping, TYPING_SHOWN_MS);
        } else if (groupId.equals(intent.getStringExtra("update_group_members"))
                || groupId.equals(intent.getStringExtra("group_left"))) {
            showGroup();
        }
    }

    /** A file transfer's progress: kept, and shown on its message's bubble if that is on screen. */
    private void onProgress(String callId, String progress) {
        // The progress is stored even when the row is off screen, and bind reads it whenever that
        // row is drawn later.
        transferProgress.put(callId, progress);
        // Only the rows currently attached are checked; each child of this list is a
        // MessageViewHolder, as the adapter creates.
        for (int i = 0; i < messageList.getChildCount(); i++) {
            MessageAdapter.MessageViewHolder holder = (MessageAdapter.MessageViewHolder) messageList.getChildViewHolder(messageList.getChildAt(i));
            // holder.message is the one the holder's last bind stored; rebinding it redraws the
            // progress label.
            if (holder.message.callerId.equals(callId)) {
                holder.bind(holder.message);
            }
        }
    }

    // ------------------------------------------------------------------ sending

    /**
     * Sends the input to the group (quoting the quoted message), or, while forwarding, to each
     * chosen contact; the input and the quote are cleared.
     */
    private void send() {
        String text = messageInput.getText().toString();
        // Empty or whitespace-only input sends nothing and leaves the input as it is.
        if (text.trim().length() == 0) {
            return;
        }
        // The group's encryption state travels as a string with every group send.
        String encrypted = String.valueOf(DataHelper.getInstance(getActivity()).getGroupEncryptionState(groupId));
        // Forwarding wins over quoting: each chosen number gets its own one-to-one outgoing
        // message, and the quote is dropped anyway by cancelQuote at the end.
        if (isForwarding && selectedNumbers != null && !selectedNumbers.isEmpty()) {
            for (String number : selectedNumbers) {
                sendToDialer("outgoingmessage", number, text);
            }
            cancelForwarding();
        } else if (isQuoting && quotedMessageId != null) {
            // The quoted message is looked up again by its caller id, so its content and sender
            // come from the stored row.
            Cursor cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(quotedMessageId);
            if (cursor != null && cursor.moveToFirst()) {
                ChatMessage quoted = new ChatMessage(cursor);
                // Own messages are stored with SELF_NUMBER, so the quote names this user's real
                // number as its author.
                String from = SELF_NUMBER.equals(quoted.phoneNumber) ? UserSession.getUserNumber() : quoted.phoneNumber;
                sendToDialer("KEY_GROUP_QUOTED_OUTGOING_MESSAGE", groupId, text, encrypted, quoted.content, quotedMessageId, from);
            } else {
                sendToDialer("outgoinggroupmessage", groupId, text, encrypted);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            sendToDialer("outgoinggroupmessage", groupId, text, encrypted);
        }
        // Clearing the input fires TypingWatcher, but the empty text sends no typing signal.
        messageInput.setText("");
        cancelQuote();
    }

    /** Drops the quote above the input. */
    private void cancelQuote() {
        // The static quote state is reset first, so the next send cannot quote even if the view
        // steps below fail.
        isQuoting = false;
        quotedMessageId = null;
        quoteHolder.setVisibility(View.GONE);
        // The quote preview fragment is found by its tag on the activity's manager and removed
        // when present.
        Fragment quote = getActivity().getSupportFragmentManager().findFragmentByTag(QuoteFragment.fragmentTag());
        if (quote != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(quote).commit();
        }
    }

    /** Sends the file at path (a picked file, a voice message) to the group: stored, then uploaded and announced. */
    void onAttachment(int code, String path) {
        // The row is stored before the upload is asked for, so the message appears at once through
        // the observer.
        FileQueueEntry entry = new FileQueueEntry();
        // The path is wrapped in the content, while bind decides whether a row is a file by
        // filePath.
        entry.content = "senderSendFILESender:{{{" + path + "}}}";
        entry.number = SELF_NUMBER;
        entry.timestamp = System.currentTimeMillis();
        // Type 0 is what bind treats as this user's own message.
        entry.messageType = 0;
        entry.notification = 0;
        entry.deliveryStatus = -1;
        // Call-ID is group id, then milliseconds, then a unique suffix: group "g1" at millisecond
        // 42 with suffix "x" gives "g142x"; progress broadcasts for this transfer carry it as
        // CALLER_ID.
        entry.callId = groupId + entry.timestamp + NetworkUtil.getUniqueSuffix();
        entry.filePath = path;
        entry.groupId = groupId;
        DataHelper.getInstance(getActivity()).createGroupMessageLog(entry);
        // The same Call-ID is passed on, so the upload's later progress and status can be matched
        // to the stored row.
        sendToDialer("fileupload", "", groupId, path, entry.callId, "", "1");
    }

    /** Sends DialerService a request as the screens do: key = values on its intent. */
    private void sendToDialer(String key, String... values) {
        // Every value is packed into one String[] extra under key; DialerService tells requests
        // apart by that key.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(DIALER_INTENT).putExtra(key, values));
    }

    /** Sends an edit of the message callerId (first sent at time) as its editCount-th. */
    static void editGroupMessage(MessageFragmentGroup fragment, String groupId, String text, String callerId, long time,
                                 int editCount, boolean isGroup) {
        String encrypted = String.valueOf(DataHelper.getInstance(fragment.getActivity()).getGroupEncryptionState(groupId));
        // isGroup picks between the group and one-to-one edit requests; the arguments are sent in
        // the same order for both.
        fragment.sendToDialer(isGroup ? "editoutgoinggroupmessage" : "editoutgoingmessage", groupId, callerId, text,
                String.valueOf(time), String.valueOf(editCount), encrypted);
    }

    /**
     * Takes the message callerId (content, sent at time) back from every member: sent as its
     * edit with edit count -1, which the receivers delete.
     */
    static void sendDeleteForEveryone(MessageFragmentGroup fragment, String groupId, String content, String callerId,
                                      long time, boolean isGroup) {
        // An edit count of -1 turns the edit request into the deletion for everyone.
        editGroupMessage(fragment, groupId, content, callerId, time, -1, isGroup);
    }

    /**
     * Asks DialerService (key "filedownloadretry") to fetch again the file of the group's message
     * with this content, sent by phoneNumber as messageType.
     */
    static void retryFileDownload(MessageFragmentGroup fragment, String key, String from, String groupId, String content,
                                  int messageType, String phoneNumber, boolean isGroup) {
        // Nothing is sent when no stored row matches.
        String[] row = fileRow(fragment, groupId, content, messageType, phoneNumber);
        if (row != null) {
            // A missing file path is sent as an empty string, and the group id is left empty for
            // non-group requests.
            fragment.sendToDialer(key, phoneNumber, isGroup ? groupId : "", row[1] == null ? "" : row[1], row[0], content);
        }
    }

    /** Asks DialerService (key "fileuploadretry") to send again the file of the group's message with this content. */
    static void retryFileUpload(MessageFragmentGroup fragment, String key, String from, String groupId, String content,
                                int messageType, String phoneNumber) {
        String[] row = fileRow(fragment, groupId, content, messageType, phoneNumber);
        // An upload retry needs both the row and a stored file path.
        if (row != null && row[1] != null) {
            fragment.sendToDialer(key, from, groupId, row[1], row[0], "", "1");
        }
    }

    /** The caller id and file path of the group's message with these values, or null. */
    private static String[] fileRow(MessageFragmentGroup fragment, String groupId, String content, int messageType,
                                    String phoneNumber) {
        // With several identical messages from the same sender, the first row the query returns is
        // used, since no order is given.
        Cursor cursor = DataHelper.getInstance(fragment.getActivity()).readableDatabase.rawQuery(
                "select callerid, filepath from group_messages where groupid = ? and messagecontent = ? and number = ?"
                        + " and messagetype = ?", new String[]{groupId, content, phoneNumber, String.valueOf(messageType)});
        try {
            return cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------ selection and the bars

    /** Selects or unselects a message (a long press, or a tap while selecting); notices are not selected. */
    private void toggleSelection(ChatMessage message) {
        // Type 2 rows, the group's notices, can never be selected.
        if (message.messageType == 2) {
            return;
        }
        // remove returns false when the id was not selected, so the same call both unselects and
        // selects.
        if (!selectedMessageIds.remove(message.callerId)) {
            selectedMessageIds.add(message.callerId);
        }
        // Unselecting the last message leaves selection mode altogether.
        if (selectedMessageIds.isEmpty()) {
            exitSelectionMode();
            return;
        }
        toolBarType = ToolBarType.Selection;
        showBars();
        adapter.notifyDataSetChanged();
    }

    /** Leaves selection or search: nothing selected, no search, the group's own bar. */
    void exitSelectionMode() {
        // Whether a search was active is read before the mode is reset below.
        boolean searching = toolBarType == ToolBarType.Search;
        toolBarType = ToolBarType.Normal;
        selectedMessageIds.clear();
        searchText = "";
        showBars();
        // Only a search filtered the list, so only then are the rows read again; clearing
        // searchInput while in Normal mode makes applySearchFilter do nothing.
        if (searching) {
            searchInput.setText("");
            reload();
        } else {
            // After a selection only the highlights change, so a redraw of the rows is enough.
            adapter.notifyDataSetChanged();
        }
    }

    private void showBars() {
        normalBar.setVisibility(toolBarType == ToolBarType.Normal ? View.VISIBLE : View.GONE);
        selectionBar.setVisibility(toolBarType == ToolBarType.Selection ? View.VISIBLE : View.GONE);
        searchInput.setVisibility(toolBarType == ToolBarType.Search ? View.VISIBLE : View.GONE);
        // The count label is refreshed on every call, whichever bar is shown.
        selectedCountView.setText(String.valueOf(selectedMessageIds.size()));
        // The further-actions menu belongs to the selection bar and is closed whenever another bar
        // is shown.
        if (toolBarType != ToolBarType.Selection) {
            selectionMenu.setVisibility(View.GONE);
        }
    }

    /** Shows or hides the selection's further actions (info, copy, forward, open). */
    static void toggleSelectionMenu(MessageFragmentGroup fragment) {
        // Toggles the menu, so a second press on the selection menu button closes it.
        fragment.selectionMenu.setVisibility(fragment.selectionMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Opens who has received and seen the selected message, if it is one this user sent. */
    private void openMessageInfo() {
        // With nothing selected, the shown hint is the string asking to select a message.
        if (selectedMessageIds.isEmpty()) {
            AppLog.show(getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        // Only the first selected message is used, even when several are selected.
        String callId = selectedMessageIds.get(0);
        Cursor cursor = DataHelper.getInstance(getActivity()).readableDatabase.rawQuery(
                "select messagetype from group_messages where callerid = ?", new String[]{callId});
        int type;
        try {
            // A row that cannot be found counts as type 1 (received), so no info screen is opened
            // for it.
            type = cursor.moveToFirst() ? cursor.getInt(0) : 1;
        } finally {
            cursor.close();
        }
        // Only type 0 (this user's own) messages have delivery details to show.
        if (type != 0) {
            AppLog.show(getString(R.string.infoNotAvailableForReceivedMessage));
        } else {
            startActivity(new Intent(getActivity(), MessageStatusDetailsActivityGroup.class)
                    .putExtra("KEY_CALL_ID", callId).putExtra("KEY_GROUP_ID", groupId));
        }
        // Selection ends whether or not the info screen opened.
        exitSelectionMode();
    }

    /** The group's details: its name and members. */
    static void openContacts(MessageFragmentGroup fragment) {
        // The details screen receives only the group id.
        fragment.startActivity(new Intent(fragment.getActivity(), GroupDetailsActivity.class).putExtra("GROUP_ID", fragment.groupId));
    }

    /** The media, documents and links shared in the group. */
    static void openMediaGallery(MessageFragmentGroup fragment) {
        // The group id is passed as the contact number, with is_group true to mark it as a group.
        fragment.startActivity(new Intent(fragment.getActivity(), MediaDetailsActivity.class)
                .putExtra("CONTACT_NUMBER", fragment.groupId)
                .putExtra("CONTACT_NAME", String.valueOf(fragment.nameView.getText()))
                .putExtra("is_group", true));
    }

    /** Searches the group's messages for what is typed in the bar. */
    static void startSearch(MessageFragmentGroup fragment) {
        // Any selection is dropped, since the selection bar and the search input are never shown
        // together.
        fragment.selectedMessageIds.clear();
        fragment.toolBarType = ToolBarType.Search;
        fragment.showBars();
        // The search text itself changes later through the watcher on searchInput.
        fragment.searchInput.requestFocus();
    }

    /** Shows the messages that match the search typed. */
    static void applySearchFilter(MessageFragmentGroup fragment) {
        // Outside Search, text changes are ignored, such as exitSelectionMode clearing the search
        // input after switching back to Normal.
        if (fragment.toolBarType == ToolBarType.Search) {
            fragment.reload();
        }
    }

    /** Unmutes a muted group; otherwise asks for how long to mute it. */
    static void toggleMute(MessageFragmentGroup fragment) {
        // Both keys are per group: the group id followed by the fixed suffix.
        String notificationKey = fragment.groupId + "NOTIFICATION_MUTE_STATUS";
        String ringKey = fragment.groupId + "RING_MUTE_STATUS";
        // Muted means the stored time is still in the future: stored 5000 at a current time of
        // 4000 is muted, so both keys are removed; at 6000 the dialog opens instead.
        if (ProfilePrefs.getLong(notificationKey) > System.currentTimeMillis()) {
            ProfilePrefs.removeKey(notificationKey);
            ProfilePrefs.removeKey(ringKey);
        } else {
            // The dialog receives both keys, the ring key and the notification key.
            new MuteDialog(fragment.getActivity(), ringKey, notificationKey).show();
        }
    }

    /** Picks the group's chat background. */
    static void chooseWallpaper(MessageFragmentGroup fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), ChatBackgroundSelectionActivity.class)
                .putExtra("KEY_CHAT_BACKGROUND_PICK_FOR", fragment.groupId));
    }

    /** The more menu under the bar's more button. */
    static void showMoreMenu(MessageFragmentGroup fragment) {
        // The menu is anchored to the bar's more button.
        PopupMenu menu = new PopupMenu(fragment.getActivity(), fragment.getView().findViewById(R.id.ivMore));
        menu.inflate(R.menu.menu_group_chat);
        // The same test as toggleMute, so the item's title always shows the action the tap will
        // take.
        boolean muted = ProfilePrefs.getLong(fragment.groupId + "NOTIFICATION_MUTE_STATUS") > System.currentTimeMillis();
        menu.getMenu().findItem(R.id.action_Mute).setTitle(muted ? R.string.unmute : R.string.mute);
        menu.setOnMenuItemClickListener(new GroupMenuItemListener(fragment));
        menu.show();
    }

    /** Deletes the group's messages here (its notices stay). */
    void clearChat() {
        // The list is read again directly, without waiting for the observer.
        DataHelper.getInstance(getActivity()).clearGroupMessages(groupId);
        reload();
    }

    // ------------------------------------------------------------------ panels

    /** Shows or hides the quick options (emoticons, voice message, attachment). */
    static void showQuickOptions(MessageFragmentGroup fragment) {
        // A second press on the quick options button closes the menu again.
        fragment.optionsMenu.setVisibility(fragment.optionsMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void hideOptionsMenu() {
        optionsMenu.setVisibility(View.GONE);
    }

    /** Opens the attachment panel (the other panels close), or closes it when open. */
    static void showAttachmentMenu(MessageFragmentGroup fragment) {
        // Tapping while the attachment panel is open closes every panel instead.
        if (fragment.attachmentPanel.getVisibility() == View.VISIBLE) {
            fragment.closePanel();
            return;
        }
        // The record and emoticon panels are hidden first, so only one panel shows at a time.
        new GroupHideRecordAndStickerPanels(fragment).run();
        fragment.attachmentPanel.setVisibility(View.VISIBLE);
        fragment.panelOpen = true;
        // The keyboard is hidden so it does not cover the panel.
        fragment.hideKeyboard();
    }

    /** Opens the record or emoticon panel (the others close), or closes it when open. */
    private void showPanel(View panel) {
        // Visibility is read before closePanel hides it: tapping the emoticon button while
        // emoticons are open closes them, while tapping the mic then swaps to the record panel.
        boolean open = panel.getVisibility() == View.VISIBLE;
        closePanel();
        if (open) {
            return;
        }
        // The emoticon keyboard fragment is added lazily, once, the first time its panel opens.
        if (panel == stickerPanel && getChildFragmentManager().findFragmentById(R.id.stickerPanel) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.stickerPanel, EmoticonsKeyboardFragment.getInstance()).commit();
        }
        panel.setVisibility(View.VISIBLE);
        panelOpen = true;
        hideKeyboard();
    }

    /** Closes the panels under the input. */
    void closePanel() {
        // GroupHidePanels hides the panels, and panelOpen is cleared here.
        new GroupHidePanels(this).run();
        panelOpen = false;
    }

    static void hideStickerPanel(MessageFragmentGroup fragment) {
        // panelOpen is recomputed from the two other panels, since one of them may still be open.
        fragment.stickerPanel.setVisibility(View.GONE);
        fragment.panelOpen = fragment.attachmentPanel.getVisibility() == View.VISIBLE
                || fragment.recordPanel.getVisibility() == View.VISIBLE;
    }

    /** Picks pictures or videos from the device for the group. */
    private void openGallery() {
        // Panels close first; the picked media is then sent from the gallery screen, which
        // receives the group id.
        closePanel();
        startActivity(new Intent(getActivity(), MediaDirectoryActivity.class)
                .putExtra("username", String.valueOf(nameView.getText())).putExtra("KEY_GROUP_ID", groupId));
    }

    /** Picks contacts to share in the group. */
    private void shareContacts() {
        // The contact picker receives the group id it shares into.
        closePanel();
        startActivity(new Intent(getActivity(), ShareMultipleContactInChatActivity.class)
                .putExtra("KEY_GROUP_ID", groupId));
    }

    /** The record button records while held and sends the voice message when let go. */
    private boolean onRecordTouch(MotionEvent event) {
        // Press starts and release or cancel stops, and both consume the event; other actions,
        // such as a move, are not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startRecording();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopRecording();
            return true;
        }
        return false;
    }

    private void startRecording() {
        // A null recorder shows nothing, and the matching stopRecording then returns at its guard.
        recorder = VoiceRecorder.start();
        if (recorder == null) {
            return;
        }
        overlay.setVisibility(View.VISIBLE);
        overlayLabel.setVisibility(View.VISIBLE);
        recordingIndicator.setVisibility(View.VISIBLE);
        // The mic is hidden while the overlay and the indicator show that recording is on.
        micButton.setVisibility(View.GONE);
    }

    /** Ends the recording: sent when held long enough, else dropped with the hint to hold the button. */
    private void stopRecording() {
        // Guards against a second release or cancel, and against the call from onPause when
        // nothing is recording.
        if (recorder == null) {
            return;
        }
        // stop reports whether the button was held long enough.
        boolean held = recorder.stop();
        // The path is read before the recorder is cleared below.
        String path = recorder.file.getAbsolutePath();
        recorder = null;
        new GroupHideOverlayLabel(this).run();
        new GroupRecordingIndicatorTimer(this).start();
        if (held) {
            closePanel();
            // The voice message is sent like any other file, with code 0.
            onAttachment(0, path);
        } else {
            overlay.setVisibility(View.VISIBLE);
            overlayHint.setVisibility(View.VISIBLE);
            // The hint is hidden again after HINT_SHOWN_MS, 1.5 s.
            overlay.postDelayed(new GroupHideOverlayHint(this), HINT_SHOWN_MS);
        }
    }

    // ------------------------------------------------------------------ leaving

    /** Passing the next message on is cancelled: the chosen contacts are dropped. */
    void cancelForwarding() {
        // Cleared in place, so the list the host filled is emptied as well.
        isForwarding = false;
        if (selectedNumbers != null) {
            selectedNumbers.clear();
        }
        selectedContactsView.setVisibility(View.GONE);
        // The strip is redrawn empty from the cleared list.
        selectedContactsList.adapter.refresh();
    }

    /** Before the screen closes: no quote is carried to the next conversation, and the keyboard goes. */
    void prepareToLeave() {
        // The quote fields are static, so without this reset a quote would carry into the next
        // conversation opened.
        isQuoting = false;
        quotedMessageId = null;
        hideKeyboard();
    }

    private void hideKeyboard() {
        // The keyboard is hidden through the input's window token.
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    // ------------------------------------------------------------------ audio

    /** Marks the audio message at position as playing (-1: none) and redraws the rows. */
    static void setPlayingPosition(MessageFragmentGroup fragment, int position) {
        // The whole list is redrawn so that both the old and the new playing rows change their
        // buttons.
        fragment.playingPosition = position;
        fragment.adapter.notifyDataSetChanged();
    }

    /** Stops the audio message playing, if one is. */
    private void stopPlayback() {
        // player is cleared before release, so later calls from PlaybackEnd, onPause or onDestroy
        // do nothing and each player is released only once.
        MediaPlayer playing = player;
        player = null;
        if (playing != null) {
            playing.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback stops here too, in case the fragment is destroyed without a pause that stopped
        // it.
        stopPlayback();
    }

    /** The contacts chosen to pass the next message on to, in their strip. */
    static final class SelectedContactsList {
        final ListView listView;
        final SelectedContactsAdapter adapter;

        SelectedContactsList(MessageFragmentGroup fragment, ListView listView) {
            this.listView = listView;
            this.adapter = new SelectedContactsAdapter(fragment);
            // The list shows whatever the adapter's refresh last loaded.
            listView.setAdapter(adapter);
        }
    }

    /** Lists the fragment's selectedNumbers (by contact name when known). */
    static final class SelectedContactsAdapter extends ArrayAdapter<String> implements Refreshable {
        private final MessageFragmentGroup fragment;

        SelectedContactsAdapter(MessageFragmentGroup fragment) {
            // Each number is one simple_list_item_1 row.
            super(fragment.getActivity(), android.R.layout.simple_list_item_1);
            this.fragment = fragment;
        }

        @Override
        public void refresh() {
            // Rebuilt from selectedNumbers on every call; ArrayAdapter's clear and add notify the
            // list themselves.
            clear();
            if (fragment.selectedNumbers != null) {
                for (String number : fragment.selectedNumbers) {
                    add(MemoryCache.nameCache.containsKey(number) ? MemoryCache.nameCache.get(number) : number);
                }
            }
        }
    }

    /**
     * The screen's buttons that run one of its steps: message info, send, the microphone and the
     * quick options (emoticons, voice, attachments), and the attachment panel (gallery, contacts,
     * Drive, whose pick reaches MessageActivity as request 10223).
     */
    static final class ButtonListener implements View.OnClickListener {
        private final MessageFragmentGroup fragment;

        ButtonListener(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Unlisted ids do nothing.
            switch (v.getId()) {
                case R.id.btnInfo:
                    fragment.openMessageInfo();
                    break;
                case R.id.ivSend:
                    fragment.send();
                    break;
                case R.id.ivMic:
                    // The mic button and the voice option both open the record panel.
                    fragment.showPanel(fragment.recordPanel);
                    break;
                case R.id.btnOptionEmoticons:
                    // Each quick option first closes the options menu it was chosen from.
                    fragment.hideOptionsMenu();
                    fragment.showPanel(fragment.stickerPanel);
                    break;
                case R.id.btnOptionVoice:
                    fragment.hideOptionsMenu();
                    fragment.showPanel(fragment.recordPanel);
                    break;
                case R.id.btnOptionAttach:
                    fragment.hideOptionsMenu();
                    showAttachmentMenu(fragment);
                    break;
                case R.id.btnAttachGallery:
                    fragment.openGallery();
                    break;
                case R.id.btnAttachContact:
                    fragment.shareContacts();
                    break;
                case R.id.btnAttachDrive:
                    fragment.closePanel();
                    FileImportHelper.pickFromDrive(fragment.getActivity());
                    break;
            }
        }
    }

    /** Held, the record button records a voice message, sent when let go. */
    static final class RecordTouch implements View.OnTouchListener {
        private final MessageFragmentGroup fragment;

        RecordTouch(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The fragment's result decides whether this touch event is consumed.
            return fragment.onRecordTouch(event);
        }
    }

    /** Hides who is typing, a while after they were last seen typing. */
    static final class HideTyping implements Runnable {
        private final MessageFragmentGroup fragment;

        HideTyping(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Posted with TYPING_SHOWN_MS after the last typing signal, and removed again on each
            // new signal and on pause.
            fragment.replyBar.setVisibility(View.GONE);
        }
    }

    /** Tells the members that this user is typing, as the input changes. */
    static final class TypingWatcher implements TextWatcher {
        private final MessageFragmentGroup fragment;

        TypingWatcher(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // One broadcast per text change while the text is non-empty and the screen is resumed;
            // no typing signal goes out while forwarding to contacts.
            if (s.length() > 0 && fragment.isResumed() && !fragment.isForwarding) {
                LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(new Intent(DIALER_INTENT)
                        .putExtra("typing", fragment.groupId).putExtra("isGroup", true));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /** DialerService's message broadcasts (typing, member changes, the group left). */
    static final class MessageReceiver extends BroadcastReceiver {
        private final MessageFragmentGroup fragment;

        MessageReceiver(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // All handling, including the group id check, is left to the fragment.
            fragment.onMessageBroadcast(intent);
        }
    }

    /** DialerService's progress of a file upload or download. */
    static final class ProgressReceiver extends BroadcastReceiver {
        private final MessageFragmentGroup fragment;

        ProgressReceiver(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The Call-ID and the progress text arrive as the CALLER_ID and PROGRESS extras.
            fragment.onProgress(intent.getStringExtra("CALLER_ID"), intent.getStringExtra("PROGRESS"));
        }
    }

    /** Changes of the stored messages. */
    static final class MessageObserver extends ContentObserver {
        private final MessageFragmentGroup fragment;

        MessageObserver(MessageFragmentGroup fragment, Handler handler) {
            // The handler makes onChange run on the main thread, where reload touches views.
            super(handler);
            this.fragment = fragment;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under MESSAGES_URI triggers a full reload; selfChange is not looked at.
            fragment.onMessagesChanged();
        }
    }

    /** The group's messages as bubbles. */
    static final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        final MessageFragmentGroup fragment;
        final ArrayList<ChatMessage> messages = new ArrayList<>();

        MessageAdapter(MessageFragmentGroup fragment) {
            this.fragment = fragment;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses one layout; bind decides which parts show.
            return new MessageViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.group_message_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // Rows are recycled, so bind resets every part it may have changed for an earlier
            // message.
            holder.bind(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * One message: sender, text (or file name, location preview, audio player), time and
         * state; a tap shows its details (or selects it while selecting), a long press selects it.
         */
        static final class MessageViewHolder extends RecyclerView.ViewHolder {
            final MessageAdapter adapter;
            final View detailsView;
            final SeekBar seekBar;
            final TextView durationText;
            final ImageView playButton;
            ChatMessage message;
            private final LinearLayout row;
            private final View bubble, audioRow, downloadButton, retryButton;
            private final ImageView locationView;
            private final TextView senderView, contentView, timeView, progressView;
            /**
             * Created once per holder and reused for every message bound to it.
             */
            private final View.OnClickListener detailsToggle = new GroupMessageDetailsToggle(this);

            MessageViewHolder(MessageAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                row = (LinearLayout) view;
                bubble = view.findViewById(R.id.bubble);
                senderView = (TextView) view.findViewById(R.id.tvSender);
                contentView = (TextView) view.findViewById(R.id.tvContent);
                timeView = (TextView) view.findViewById(R.id.tvTime);
                detailsView = view.findViewById(R.id.tvDetails);
                locationView = (ImageView) view.findViewById(R.id.ivLocation);
                audioRow = view.findViewById(R.id.audioRow);
                seekBar = (SeekBar) view.findViewById(R.id.sbAudio);
                durationText = (TextView) view.findViewById(R.id.tvDuration);
                playButton = (ImageView) view.findViewById(R.id.ivPlay);
                downloadButton = view.findViewById(R.id.btnDownload);
                retryButton = view.findViewById(R.id.ivRetry);
                progressView = (TextView) view.findViewById(R.id.tvProgress);

                // One listener serves the row's click, its long click and the play button, and it
                // tells them apart by the view.
                RowListener rowListener = new RowListener(this);
                view.setOnClickListener(rowListener);
                view.setOnLongClickListener(rowListener);
                seekBar.setOnSeekBarChangeListener(new GroupAudioSeekBarListener(this));
                playButton.setOnClickListener(rowListener);
                retryButton.setOnClickListener(new GroupRetryTransferClickListener(this));
                downloadButton.setOnClickListener(new GroupDownloadClickListener(this));
            }

            void bind(ChatMessage message) {
                // Kept for the listeners and for onProgress, which rebinds the holder with it.
                this.message = message;
                Context context = itemView.getContext();
                // Type 0 is sent and right-aligned, type 2 is a notice and centred, anything else
                // is received and left-aligned.
                boolean mine = message.messageType == 0;
                boolean notice = message.messageType == 2;
                row.setGravity(notice ? Gravity.CENTER_HORIZONTAL : mine ? Gravity.END : Gravity.START);
                // Selected rows get the selection colour; others get 0, a transparent background.
                itemView.setBackgroundColor(adapter.fragment.selectedMessageIds.contains(message.callerId)
                        ? ContextCompat.getColor(context, R.color.groupRowSelected) : 0);
                bubble.setBackgroundColor(notice ? 0 : ContextCompat.getColor(context, mine ? R.color.groupBubbleSent : R.color.groupBubbleReceived));
                // The sender is shown only on received messages, by cached name or by number.
                senderView.setVisibility(message.messageType == 1 ? View.VISIBLE : View.GONE);
                senderView.setText(MemoryCache.nameCache.containsKey(message.phoneNumber)
                        ? MemoryCache.nameCache.get(message.phoneNumber) : message.phoneNumber);
                // Details start hidden on every bind; the detailsToggle shows them.
                detailsView.setVisibility(View.GONE);
                ((TextView) detailsView).setText(DateFormatter.formatDate(message.time) + " " + DateFormatter.formatTime(message.time));
                timeView.setVisibility(notice ? View.GONE : View.VISIBLE);
                // Own messages add a state mark: status 200 at 09:15 shows "09:15 ✓".
                timeView.setText(DateFormatter.formatTime(message.time) + (mine ? " " + state(message.deliveryStatus) : ""));

                boolean file = !TextUtils.isEmpty(message.filePath);
                // A file row whose file is not on this device cannot be played, and for received
                // files it offers a download.
                boolean fileHere = file && new File(message.filePath).exists();
                MimeType type = message.mimeType;
                contentView.setVisibility(View.VISIBLE);
                audioRow.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
                // Location content that fails the detector falls through to the later branches and
                // shows as text.
                if (type == MimeType.Location && LocationRequestDetector.isLocation(message.content)) {
                    LatLng point = point(message.content);
                    contentView.setVisibility(View.GONE);
                    locationView.setVisibility(View.VISIBLE);
                    locationView.setOnClickListener(new GroupLocationClickListener(this, point));
                } else if (type == MimeType.Audio && fileHere) {
                    contentView.setVisibility(View.GONE);
                    audioRow.setVisibility(View.VISIBLE);
                    // The playing row is matched by adapter position.
                    boolean playing = adapter.fragment.playingPosition == getAdapterPosition();
                    seekBar.setEnabled(playing);
                    // Only rows that are not playing are reset; the playing row's seek bar and
                    // label are left to playback.
                    if (!playing) {
                        seekBar.setProgress(0);
                        durationText.setText(FileSizeFormat.format(message.filePath));
                    }
                    playButton.setImageResource(playing ? R.drawable.ic_message_audio_pause : R.drawable.ic_message_audio_play);
                } else if (file || message.content.startsWith("sendFILE:{{{")) {
                    contentView.setText(FileNameUtil.extractFileName(message.content));
                } else {
                    contentView.setText(message.content);
                }
                // a sent file that did not go, a received one not fetched yet
                retryButton.setVisibility(mine && file && message.deliveryStatus == 404 ? View.VISIBLE : View.GONE);
                // The download shows only on received file messages whose file is not yet on disk.
                downloadButton.setVisibility(message.messageType == 1 && file && !fileHere ? View.VISIBLE : View.GONE);
                String progress = adapter.fragment.transferProgress.get(message.callerId);
                // Progress shows only while the status is neither 200 nor 404: "25%" with status
                // -1 shows, and "25%" with status 200 does not.
                progressView.setVisibility(progress != null && message.deliveryStatus != 200 && message.deliveryStatus != 404
                        ? View.VISIBLE : View.GONE);
                progressView.setText(progress);
            }

            /** The mark of a sent message's state: failed, on its way, delivered or seen. */
            private static String state(int deliveryStatus) {
                // Traced: 404 gives "!", 3210 gives two ticks, 200 gives one tick, and any other
                // value gives an ellipsis.
                if (deliveryStatus == 404) {
                    return "!";
                }
                if (deliveryStatus == 3210) {
                    return "\u2713\u2713";
                }
                return deliveryStatus == 200 ? "\u2713" : "\u2026";
            }

            /** The point of a location message "location:{{<latitude>,<longitude>}}". */
            private static LatLng point(String content) {
                // The 11-character prefix and the last two characters are cut:
                // "location:{{12.5,74.6}}" gives "12.5,74.6", then 12.5 and 74.6.
                String[] parts = content.substring("location:{{".length(), content.length() - 2).split(",");
                try {
                    // A missing or unparsable number gives the point (0, 0).
                    return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
                } catch (RuntimeException e) {
                    return new LatLng(0, 0);
                }
            }

            /** Plays this audio message (a second tap stops it), its progress followed on a worker thread. */
            private void play() {
                MessageFragmentGroup fragment = adapter.fragment;
                int position = getAdapterPosition();
                // Read before stopPlayback, because a second tap on the playing row must only stop
                // it.
                boolean wasPlaying = fragment.playingPosition == position;
                // Any other clip playing is stopped first, so only one plays at a time.
                fragment.stopPlayback();
                if (wasPlaying) {
                    setPlayingPosition(fragment, -1);
                    return;
                }
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(message.filePath);
                    mediaPlayer.prepare();
                } catch (IOException | RuntimeException e) {
                    AppLog.d("cannot play " + message.filePath + ": " + e);
                    mediaPlayer.release();
                    return;
                }
                mediaPlayer.setOnCompletionListener(new PlaybackEnd(this));
                // player is set before the rows are redrawn, so playback state and playingPosition
                // agree when bind runs.
                fragment.player = mediaPlayer;
                fragment.currentPosition = 0;
                setPlayingPosition(fragment, position);
                mediaPlayer.start();
                // The progress updater runs on its own thread rather than on the UI thread.
                new Thread(new GroupAudioProgressUpdater(this)).start();
            }

            /**
             * A tap on the row selects it in selection mode, else shows its details; a long press
             * selects it; the play button plays its audio.
             */
            static final class RowListener implements View.OnClickListener, View.OnLongClickListener {
                private final MessageViewHolder holder;

                RowListener(MessageViewHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void onClick(View v) {
                    // The play button is checked first, so in selection mode it still plays
                    // instead of selecting.
                    if (v == holder.playButton) {
                        holder.play();
                    } else if (holder.adapter.fragment.toolBarType == ToolBarType.Selection) {
                        holder.adapter.fragment.toggleSelection(holder.message);
                    } else {
                        holder.detailsToggle.onClick(v);
                    }
                }

                @Override
                public boolean onLongClick(View v) {
                    holder.adapter.fragment.toggleSelection(holder.message);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            }

            /** The audio has played to its end: playback stops and the row is shown stopped. */
            static final class PlaybackEnd implements MediaPlayer.OnCompletionListener {
                private final MessageViewHolder holder;

                PlaybackEnd(MessageViewHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player and clears fragment.player.
                    holder.adapter.fragment.stopPlayback();
                    // Posted to the row's view, so the row is redrawn as stopped on the UI thread.
                    holder.itemView.post(new GroupClearPlayingRow(holder));
                }
            }

            /** Shows the point on a map. */
            void openMap(double latitude, double longitude) {
                // Latitude 1.5 and longitude 2.5 give the URI "geo:1.5,2.5?q=1.5,2.5".
                String point = latitude + "," + longitude;
                try {
                    itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the map, the tap is logged and nothing opens.
                    AppLog.d("no map app for " + point);
                }
            }
        }
    }
}
