/*
 * Receives text or files that another app shares through a SEND or SEND_MULTIPLE intent, lets the
 * user pick recipients, and sends the content to each of them. onCreate turns the intent into
 * either sharedText or a list of local file paths in filePaths, copying streams into the storage
 * folder when no path can be read. onResume starts two loaders whose cursors feed the
 * recent-conversation list (id 1101) and the contact list (id 1120) through onLoadFinished. Both
 * list adapters read and change the shared selectedNumbers and selectedContacts, which drive the
 * tick marks and the horizontal strip of selected recipients. The send button confirms the choice
 * and then dispatches the text, or every file, to every selected recipient before the activity
 * finishes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.customview.NonScrollListView;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeHelper;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves as the loader callback for both cursor lists and as the ContactSelectionCallback through
 * which the selection is read, added to and removed from.
 */
public class ShareDataFromExternalAppActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        ContactSelectionCallback {
    Toolbar toolbar;
    RecyclerView selectedList;
    SelectedContactAdapter selectedAdapter;
    LinearLayoutManager selectedLayoutManager;
    /**
     * Recipients in the order they were picked; the confirm message and the sends walk this list
     * in that order, and selectedAdapter holds a copy refreshed through updateContacts.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
    ImageView fabButton;
    boolean groupMessage = false;
    RecentChatAdapter recentChatAdapter;
    NonScrollListView recentChatList;
    NonScrollListView salamNumberList;
    ArrayList<String> recentNumbers = new ArrayList<String>();
    /**
     * Cursors last delivered by the loaders; both are null when the adapters are built in onCreate
     * and are filled only by onLoadFinished.
     */
    Cursor recentChatCursor = null;
    Cursor salamCursor = null;
    SalamNumberAdapter salamAdapter;
    /**
     * Dumps every contacts cursor that reaches onLoadFinished.
     */
    DebugLogger messageLog = new DebugLogger("forwardMessageLog");
    String sharedText;
    /**
     * Absolute paths of the files to send, created empty in onCreate before the intent is parsed
     * so later adds and the send loop always find a list.
     */
    ArrayList<String> filePaths;
    TextView recentTagView;
    LinearLayoutManager recentLayoutManager;

    /**
     * Routes each finished cursor by loader id: 1120 goes to the contacts adapter and 1101 to the
     * recent-chat adapter. A null or closed cursor is ignored, so the list keeps showing its
     * previous data.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (loader.getId() == 1120) {
            if (cursor != null && !cursor.isClosed()) {
                messageLog.logCursor(cursor);

                // The contacts list also gets an explicit notifyDataSetChanged after the swap and
                // keeps the cursor in salamCursor.
                salamAdapter.swapCursor(cursor);
                salamAdapter.notifyDataSetChanged();
                salamCursor = cursor;
            }
        } else if (loader.getId() == 1101 && cursor != null
                && !cursor.isClosed()) {
            recentChatCursor = cursor;
            recentChatAdapter.swapCursor(cursor);
        }
    }

    /**
     * Parses the share intent first and builds the views afterwards, so filePaths and sharedText
     * are ready before any recipient can be confirmed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_selection_layout_chat);
        // the sends below are requests to DialerService, which a share into a cold app must start
        startService(new Intent(this, DialerService.class));

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        filePaths = new ArrayList<>();
        Log.w("ShareExternalData", "handleDataFromOtherApps: Type :" + type);
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                Log.w("ShareExternalData", "handleDataFromOtherApps: Text: " + (intent.getStringExtra(Intent.EXTRA_TEXT)));
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else {
                try {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    boolean resolved = false;
                    if(!uri.toString().startsWith("content://")) {
                        try {
                            Log.w("ShareExternalData", "handleDataFromOtherApps: FileURI:  Received data:  " + uri);
                            String filePath;
                            if (uri.toString().startsWith("file://")) {
                                filePath = uri.toString().replace("file://", "");
                            } else {
                                filePath = getFilePathFromUri(uri);
                            }
                            // A path inside the app's own data directory is dropped, yet resolved
                            // is still set, so no copy is tried and filePaths can stay empty.
                            if (filePath != null && !isPrivateAppFile(filePath))
                                filePaths.add(filePath);
                            // Reached only when the lookup threw nothing; an exception leaves
                            // resolved false and sends the URI to the copy below.
                            resolved = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // a stream that could not be read as a file path is copied through the content resolver
                    if (!resolved) {
                        try {
                            Uri contentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            ContentResolver resolver = getContentResolver();
                            // The extension comes from the platform MIME map. When the map has no
                            // entry, the subtype is used with parameters cut off, e.g.
                            // "application/x-foo; charset=utf-8" gives "x-foo".
                            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(contentUri));

                            if (extension == null) {
                                if (resolver.getType(contentUri).split("/").length == 2) {
                                    extension = resolver.getType(contentUri).split("/")[1];
                                }
                                if (extension.contains(";")){
                                    extension = extension.split(";")[0];
                                }
                            }
                            InputStream input = getContentResolver().openInputStream(contentUri);
                            // The copy is named with the current time in milliseconds plus the
                            // extension, e.g. "1700000000000.pdf", inside the profile storage
                            // folder.
                            File file = new File(ProfileStorage.getStorageDir(), ""+System.currentTimeMillis()+"."+ extension);
                            OutputStream output = new FileOutputStream(file);
                            // Copies in 1 KB chunks until read reports end of stream with -1.
                            byte[] buffer = new byte[1024];
                            int size;
                            while ((size = input.read(buffer)) != -1) {
                                output.write(buffer, 0, size);
                            }
                            // The copy's path is added only after the whole stream has been
                            // written.
                            filePaths.add(file.getAbsolutePath());
                            Log.w("ShareExternalData", "handleDataFromOtherApps: ContentURI: " + contentUri + " Extension: " + extension +" generated file path: "+file.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure of the copy shows a toast and finishes the activity;
                            // finish does not return early, so the rest of onCreate still builds
                            // the screen.
                            Toast.makeText(ShareDataFromExternalAppActivity.this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ShareDataFromExternalAppActivity.this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            try {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                Log.w("ShareExternalData", "handleDataFromOtherApps: received image array: " + imageUris.size());
                if (imageUris != null) {
                    // A stream the media store has no path for is copied, as a single shared one
                    // is. An exception in a copy ends the loop. Paths added before it are kept,
                    // and the remaining URIs are skipped without a message.
                    for (int i = 0; i < imageUris.size(); i++) {
                        String filePath;
                        try {
                            // The media store lookup comes first; only an exception from it, not a
                            // null path, leads to a copy, and the loop index keeps copies made in
                            // the same millisecond apart.
                            filePath = getFilePathFromUri(imageUris.get(i));
                        } catch (Exception e) {
                            filePath = copySharedStream(imageUris.get(i), i);
                        }
                        // The same private-data check as for a single stream drops paths inside
                        // the app's own data directory.
                        if (filePath != null && !isPrivateAppFile(filePath))
                            filePaths.add(filePath);
                    }
                }
            } catch (Exception e) {
                // Unlike the single-stream case, a failure here shows no toast and keeps the
                // activity open with whatever paths were collected.
                e.printStackTrace();
            }

        }

        groupMessage = getIntent().getBooleanExtra("KEY_IS_GROUP_MESSAGE", false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.send_to);
        }
        selectedList = (RecyclerView) findViewById(R.id.rvSelectedPeople);
        recentChatList = (NonScrollListView) findViewById(R.id.recent_chat_list);
        salamNumberList = (NonScrollListView) findViewById(R.id.salamNumber);
        recentTagView = findViewById(R.id.recent_tag);

        fabButton = (ImageView) findViewById(R.id.fab);
        // The strip and send button stay hidden until something is selected; addContact and the
        // row clicks show them.
        hideSelectionPanel();

        // Selected recipients are shown as a horizontal strip of avatars.
        selectedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedList.setLayoutManager(selectedLayoutManager);
        selectedAdapter = new SelectedContactAdapter(this);
        selectedList.setAdapter(selectedAdapter);
        selectedList.setVisibility(View.GONE);
        // Both list adapters start with the still-null cursor fields; their data arrives through
        // onLoadFinished after onResume starts the loaders.
        recentChatAdapter = new RecentChatAdapter(this, recentChatCursor);
        salamAdapter = new SalamNumberAdapter(this, salamCursor);
        recentLayoutManager = new LinearLayoutManager(this);
        recentChatList.setAdapter(recentChatAdapter);
        salamNumberList.setAdapter(salamAdapter);

        recentChatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The list handles the event itself on the line above, so returning true marks the
                // event as handled by this listener.
                return true;
            }
        });

        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With recipients picked, a confirmation lists each one by name, or by number when
                // the name is null. For "Ann" and a nameless "0555" it reads as the send_to text
                // followed by "Ann, 0555?".
                if (selectedContacts.size() != 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShareDataFromExternalAppActivity.this);
                    alertDialogBuilder.setTitle(R.string.confirm);
                    StringBuilder message = new StringBuilder();
                    message.append(getString(R.string.send_to) + " ");
                    for (Contact contact : selectedContacts) {
                        message.append((contact.name == null ? contact.phoneNumber : (contact.name)) + ", ");
                    }
                    // Cuts the trailing ", " after the last recipient; the list is non-empty here,
                    // so at least one separator exists.
                    message.delete(message.lastIndexOf(", "), message.length());
                    alertDialogBuilder.setMessage(message.append("?").toString());
                    // Not cancelable, so only the two buttons close the dialog.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (Contact contact : selectedContacts) {
                                // Shared text takes precedence. When it is non-empty, no files are
                                // sent. A group's id goes through the dialer broadcast as it is,
                                // and a number through IntentUtil in its normalized form.
                                if(!TextUtils.isEmpty(sharedText)) {
                                    if (DataHelper.getInstance(ShareDataFromExternalAppActivity.this).isGroupPresent(contact.phoneNumber)) {
                                        sendDialerIntent(ShareDataFromExternalAppActivity.this, "outgoinggroupmessage", contact.phoneNumber, sharedText);

                                    } else {
                                        IntentUtil.extraKeys.sendTypedExtras(IntentUtil.IntentType.OUTGOING_MESSAGE, NetworkUtil.normalizeNumber(contact.phoneNumber), sharedText);
                                    }
                                } else {
                                    // Each file goes to each recipient separately, e.g. two
                                    // recipients and three files make six sends, all with an empty
                                    // caption.
                                    if (filePaths != null && filePaths.size() > 0) {

                                        for (int i = 0; i< filePaths.size(); i++) {
                                            // The group check is repeated per file. A group id
                                            // goes through sendFileUpload as it is; a number goes
                                            // through FileNameUtil in normalized form.
                                            if (DataHelper.getInstance(ShareDataFromExternalAppActivity.this).isGroupPresent(contact.phoneNumber)) {
                                                sendFileUpload(ShareDataFromExternalAppActivity.this,
                                                        filePaths.get(i), contact.phoneNumber, "");
                                            } else {
                                                FileNameUtil.sendFileToContact(ShareDataFromExternalAppActivity.this,
                                                        NetworkUtil.normalizeNumber(contact.phoneNumber), filePaths.get(i), "");
                                            }
                                        }
                                    }
                                }
                            }
                            // The activity finishes after the loop whether or not anything was
                            // sent, e.g. with empty text and no file paths.
                            AppLog.show("Sent  to " + selectedContacts.size() + " persons");
                            dialog.dismiss();
                            finish();
                        }
                    });
                    // Cancelling only closes the dialog, so the selection stays and the user can
                    // confirm again.
                    alertDialogBuilder.setNegativeButton(getString(R.string.neverMind), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            AppLog.show("Canceled!");
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // Pressing the button with nobody selected closes the share without sending.
                    AppLog.show("Sent to nobody");
                    finish();
                }
            }
        });

    }

    /**
     * initLoader reuses a loader that already exists under the id and creates one through
     * onCreateLoader only when none does.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSupportLoaderManager().initLoader(1101, null, this);
        getSupportLoaderManager().initLoader(1120, null, this);
    }

    /**
     * Hides the selected-recipient strip and the send button.
     */
    private void hideSelectionPanel() {
        selectedList.setVisibility(View.GONE);
        fabButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Shows the strip and send button; the row clicks call it on every selection, even when they
     * are already visible.
     */
    private void showSelectionPanel() {
        selectedList.setVisibility(View.VISIBLE);
        fabButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.standard_48));
        lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.appButtonHeight));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Leaving the screen ends the share, so returning to the app does not bring this selection
     * back.
     */
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void removeContact(Contact contact) {
        if (selectedContacts.size() == 1) {
            hideSelectionPanel();
        }
        if (selectedNumbers.contains(contact.phoneNumber)) {
            selectedNumbers.remove(contact.phoneNumber);
        }
        int removeIndex = -100;
        // Keeps the index of the last entry whose number matches, so with duplicates the latest
        // one is removed.
        for (int i = 0; i < selectedContacts.size(); i++) {
            if (selectedContacts.get(i).phoneNumber.equals(contact.phoneNumber)) {
                removeIndex = i;
            }
        }
        selectedContacts.remove(removeIndex);
        recentChatAdapter.notifyDataSetChanged();
        salamAdapter.notifyDataSetChanged();
        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }

    }

    @Override
    public void addContact(Contact contact) {
        if (selectedContacts.size() == 0) {
            showSelectionPanel();
        }
        selectedContacts.add(contact);

        if (selectedAdapter != null) {
            selectedAdapter.updateContacts(selectedContacts);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1120) {
            return new AsyncCursorLoader(this) {
                @Override
                public Object loadInBackground() {
                    return loadCursor();
                }

                @Override
                public Cursor loadCursor() {
                    Cursor c;
                    try {
                        c = ContactsDatabase.ContactQueries.searchContactsTimed("");
                    } catch (Exception e) {
                        // A failing contact query is logged and yields a null cursor, which
                        // onLoadFinished ignores.
                        AppLog.d(e.getLocalizedMessage());
                        e.printStackTrace();
                        c = null;
                    }
                    if (c != null) {
                        // Only a non-null cursor is registered against the contacts URI.
                        registerContentObserver(c, DataHelper.CONTACTS_URI);
                    }
                    return c;
                }
            };
        } else if (id == 1101) {
            return new AsyncCursorLoader(this) {
                @Override
                public Object loadInBackground() {
                    return loadCursor();
                }

                @Override
                public Cursor loadCursor() {
                    Cursor c;
                    try {
                        c = DataHelper.getInstance(ShareDataFromExternalAppActivity.this).getCombinedMessageLogs();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        c = null;
                    }
                    if (c != null) {
                        // Only a non-null cursor is registered against the message history URI.
                        registerContentObserver(c, DataHelper.MESSAGES_HISTORY_URI);
                    }
                    return c;
                }
            };
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Both adapters drop their cursor, whichever loader was reset.
        recentChatAdapter.swapCursor(null);
        salamAdapter.swapCursor(null);
    }

    /**
     * One row of the combined message log cursor, read by column name. A row that has neither a
     * name nor a group id uses its number as its name.
     */
    final class ConversationRow {
        String rowId, groupId, number, name;
        String messageContent;
        int messageType;
        int messageCount;
        int unreadCount;
        long date;        // last message received date
        MimeType mimeType = MimeType.Unknown;
        short deliveryStatus;
        String callerId;

        public ConversationRow(Cursor c) {
            rowId = c.getString(c.getColumnIndex("_id"));
            groupId = c.getString(c.getColumnIndex("groupid"));
            number = c.getString(c.getColumnIndex("number"));
            name = c.getString(c.getColumnIndex("name"));
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(groupId)) name = number;
            messageContent = c.getString(c.getColumnIndex("messagecontent"));
            messageType = c.getInt(c.getColumnIndex("messagetype"));
            date = c.getLong(c.getColumnIndex("date"));
            unreadCount = c.getInt(c.getColumnIndex("unread_count"));
            messageCount = c.getInt(c.getColumnIndex("message_count"));
            deliveryStatus = c.getShort(c.getColumnIndex("deliverystatus"));
            // Replaces the Unknown default with the type mapped from the row's MIME string.
            mimeType = MimeTypeHelper.fromMimeString(c.getString(c.getColumnIndex("mime_type")));
            callerId = c.getString(c.getColumnIndex("callerid"));
        }
    }

    /**
     * Lists recent conversations; tapping a row toggles it in the selection, keyed by group id for
     * groups and by normalized number otherwise.
     */
    final class RecentChatAdapter extends CursorAdapter {

        Context context;

        public RecentChatAdapter(Context context, Cursor c) {
            super(context, c);
            this.context = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(ShareDataFromExternalAppActivity.this).inflate(R.layout.contact_holder, parent, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            ImageView tickView;
            ImageView avatarView;
            TextView nameView;
            LinearLayout parentLayout;
            TextView lastMessagePersonNameView;
            ImageView messageTypeView;
            TextView lastMessageView;
            // Parses the row once; the name, number and group id used for the click are read from
            // the cursor again further down.
            final ConversationRow row = new ConversationRow(cursor);
            parentLayout = view.findViewById(R.id.parent);
            nameView = (TextView) view.findViewById(R.id.name);
            avatarView = (ImageView) view.findViewById(R.id.ivPhoneContactImage);
            tickView = (ImageView) view.findViewById(R.id.tick);
            lastMessagePersonNameView = view.findViewById(R.id.tvLastMessagePersonName);
            messageTypeView = view.findViewById(R.id.ivMessageType);
            lastMessageView = view.findViewById(R.id.tvLastMessage);
            RelativeLayout mainContent = view.findViewById(R.id.main_content);
            String message = buildPreview(ShareDataFromExternalAppActivity.this, row);
            int messageTypeID = LocationRequestDetector.iconFor(row.mimeType);
            // An outgoing message (type 0) is prefixed with the "you" text unless the preview
            // already starts with it; otherwise the prefix is empty.
            String lastMessagePersonName = (row.messageType == 0 && !message.startsWith(getString(R.string.you))) ? getString(R.string.you) : "";
            String messageByWhom;
            messageTypeView.setImageResource(messageTypeID);
            // Keeps the first word only. A word over 20 characters is cut to 15 plus "... :", and
            // a shorter non-empty one gets " : " appended, e.g. "You" becomes "You : ".
            lastMessagePersonName = lastMessagePersonName.split(" ")[0];
            if(lastMessagePersonName.length() > 20)
            {
                messageByWhom=lastMessagePersonName.substring(0,15)+ "... :";
            }
            else
            {
                messageByWhom=(lastMessagePersonName.length()>0)?(lastMessagePersonName+" : "):lastMessagePersonName;
            }
            lastMessageView.setText(message);
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            // In a group, a received message (type other than 0 or 2) shows the sender's cached
            // name, or the number plus " : " when none is cached; types 0 and 2 show no sender.
            if (groupId != null) {
                if (row.messageType != 0 && row.messageType != 2) {
                    messageByWhom = MemoryCache.nameCache.get(row.number);
                    if (messageByWhom == null) {
                        messageByWhom = row.number + " : ";
                    }
                } else {
                    messageByWhom = "";
                }
            }
            lastMessagePersonNameView.setText(messageByWhom);
            // A row whose number equals the R.string.salam text hides its main content view.
            if (number.equals(getString(R.string.salam))) {
                mainContent.setVisibility(View.GONE);
            } else mainContent.setVisibility(View.VISIBLE);
            if (name == null) {
                nameView.setText(number);
            } else {
                nameView.setText(name);
            }
            String path;
            // A group name can carry a photo file name after the "_:::*:::_" separator, e.g.
            // "Team_:::*:::_t.jpg" shows "Team" and uses t.jpg from the storage folder if it
            // exists. The split escapes the star because it takes a regular expression.
            if (groupId != null && name.contains("_:::*:::_")) {
                String[] nameParts = name.split("_:::\\*:::_");
                nameView.setText(nameParts[0]);
                if (nameParts.length == 2 &&
                        !TextUtils.isEmpty(nameParts[1])) {

                    File photoFile = new File(ProfileStorage.getStorageDir(), nameParts[1]);
                    if (photoFile.exists()) {
                        path = photoFile.getAbsolutePath();
                    } else {
                        path = ProfilePhotos.getProfilePhotoPath(ShareDataFromExternalAppActivity.this, number);
                    }

                } else {
                    path = ProfilePhotos.getProfilePhotoPath(ShareDataFromExternalAppActivity.this, number);
                }
            } else {
                path = ProfilePhotos.getProfilePhotoPath(ShareDataFromExternalAppActivity.this, number);
            }
            // The avatar is loaded from the chosen path together with the name that is shown.
            ImageUtil.loadFileImage(ShareDataFromExternalAppActivity.this, path, avatarView, nameView.getText().toString());
            final String finalPath = path;
            // Non-group rows are selected by the normalized number, so the same person matches in
            // the contact list, whose rows use the same form.
            final String key = NetworkUtil.normalizeNumber(number);

                // A click selects or deselects the row. Selecting adds the key to selectedNumbers
                // and a new Contact to selectedContacts; deselecting removes the last contact
                // whose number matches, ignoring case.
                parentLayout.setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View view) {
                                if (groupId != null) {
                                    if (!selectedNumbers.contains(groupId)) {
                                        tickView.setVisibility(View.VISIBLE);
                                        selectedNumbers.add(groupId);
                                        Contact contact = new Contact(groupId);
                                        // A group recipient takes the displayed name, which has
                                        // the photo suffix already split off.
                                        contact.name = nameView.getText().toString();
                                        contact.imageUri = finalPath;
                                        selectedContacts.add(contact);
                                        showSelectionPanel();
                                    } else {
                                        tickView.setVisibility(View.GONE);
                                        selectedNumbers.remove(groupId);
                                        int removeIndex = -100;
                                        for (int i = 0; i < selectedContacts.size(); i++) {
                                            if (selectedContacts.get(i).phoneNumber.equalsIgnoreCase(groupId)) {
                                                removeIndex = i;
                                            }
                                        }
                                        if (removeIndex >= 0) {
                                            selectedContacts.remove(removeIndex);
                                        }
                                    }
                                } else {
                                    if (!selectedNumbers.contains(key)) {
                                        tickView.setVisibility(View.VISIBLE);
                                        selectedNumbers.add(key);
                                        Contact contact = new Contact(key);
                                        contact.name = name;
                                        contact.imageUri = finalPath;
                                        selectedContacts.add(contact);
                                        showSelectionPanel();
                                    } else {
                                        tickView.setVisibility(View.GONE);
                                        selectedNumbers.remove(key);
                                        int removeIndex = -100;
                                        for (int i = 0; i < selectedContacts.size(); i++) {
                                            if (selectedContacts.get(i).phoneNumber.equalsIgnoreCase(key)) {
                                                removeIndex = i;
                                            }
                                        }
                                        if (removeIndex >= 0) {
                                            selectedContacts.remove(removeIndex);
                                        }


                                    }


                                }
                                // The strip and the contact list are refreshed so a person shown
                                // in both lists gets the same tick; this row's tick was set
                                // directly above.
                                selectedAdapter.updateContacts(selectedContacts);

                                salamAdapter.notifyDataSetChanged();
                            }
                        });

            // Ticks are set again on every bind because list views are recycled between rows.
            if (selectedNumbers.contains(key) || (groupId != null && selectedNumbers.contains(groupId))) {
                tickView.setVisibility(View.VISIBLE);
            } else {
                tickView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves both paths canonically, so ".." and symbolic links cannot hide a file inside the
     * app's data directory. With data dir "/data/user/0/app", "/data/user/0/app/files/x" is
     * private and "/data/user/0/app2/x" is not, thanks to the separator. Failing to resolve counts
     * as private.
     */
    private boolean isPrivateAppFile(String filePath) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(filePath).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the media store DATA column of the first row for the URI through an activity-managed
     * query. A missing column throws, which the callers catch to fall back to copying, and a null
     * column value gives a null path.
     */
    private String getFilePathFromUri(Uri contentUri) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path= cursor.getString(columnIndex);
        return path;
    }

    /**
     * Copies a shared stream into the storage folder and returns the copy's path. The copy is
     * named with the current time, the stream's index in the share and the extension of its type
     * (or its MIME subtype), e.g. "17000000000001.pdf".
     */
    private String copySharedStream(Uri contentUri, int index) throws IOException {
        ContentResolver resolver = getContentResolver();
        // Unlike the single-stream copy, the subtype is taken directly, e.g. "video/x-custom;
        // codecs=a" gives "x-custom".
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(contentUri));
        if (extension == null) {
            extension = resolver.getType(contentUri).split("/")[1].split(";")[0];
        }
        // Appends the index to the time digits, e.g. time 1700000000000 and index 3 give
        // "17000000000003.ext".
        File file = new File(ProfileStorage.getStorageDir(), "" + System.currentTimeMillis() + index + "." + extension);
        // Try-with-resources closes both streams even when the copy fails; the IOException then
        // reaches the caller.
        try (InputStream input = resolver.openInputStream(contentUri); OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Shows the selected recipients as a horizontal strip. It holds its own copy of the list from
     * updateContacts, while avatars are read from the activity's list at the same position.
     */
    final class SelectedContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        SelectedContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Copies the entries instead of keeping the caller's list, then redraws the whole strip.
         */
        public void updateContacts(ArrayList<Contact> newContacts) {
            contacts.clear();
            contacts.addAll(newContacts);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Only view type 5000 gets a holder, which is the type getItemViewType returns for
            // every position.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 5000: {
                    View view = LayoutInflater.from(context).inflate(R.layout.selected_contact_single_item, parent, false);
                    viewHolder = new SelectedContactViewHolder(view);
                    break;
                }
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SelectedContactViewHolder contactHolder = (SelectedContactViewHolder) holder;
            ImageView selectionRemoveButton = contactHolder.itemView.findViewById(R.id.ivRemoveSelection);
            selectionRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click uses the position captured at bind time to find the contact to
                    // remove.
                    logPosition("now", position);
                    removeContact(contacts.get(position));
                }
            });
            // The avatar and name come from the activity's selectedContacts, whose order matches
            // this adapter's copy after each updateContacts.
            ImageUtil.loadFileImage(ShareDataFromExternalAppActivity.this, ShareDataFromExternalAppActivity.this.selectedContacts.get(contactHolder.getAdapterPosition()).imageUri,
                    contactHolder.avatar, ShareDataFromExternalAppActivity.this.selectedContacts.get(contactHolder.getAdapterPosition()).name);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 5000;
        }

        final class SelectedContactViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;

            SelectedContactViewHolder(@NonNull View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.ivPhoneContactImage);
            }
        }
    }

    /**
     * A positive count is appended to the text; zero or less logs the text alone, so position 0
     * logs just "now".
     */
    public static void logPosition(String text, int count) {
        if (count > 0) {
            Log.e("marlow", text + (Integer.toString(count)));
        } else {
            Log.e("marlow", text);
        }
    }

    /**
     * Unknown content is shown raw. A call is a missed audio call when its content, with the
     * "<<<{{<<<" and ">>>}}>>>" markers removed, contains "audio", else a missed video call. Other
     * types map their label to a localized word plus sent or received, e.g. an outgoing image
     * gives the image text, a space and the send text; an unmatched label is returned as it is.
     */
    private static String buildPreview(ShareDataFromExternalAppActivity activity, ConversationRow row) {
        String message = "";
        if (row.mimeType == MimeType.Unknown) {
            message = row.messageContent;
        } else if (row.mimeType == MimeType.Call) {
            boolean isAudioCall = row.messageContent.replace("<<<{{<<<", "").replace(">>>}}>>>", "").contains("audio");
            message = isAudioCall ? activity.getString(R.string.missedAudioCall) : activity.getString(R.string.missedVideoCall);
        } else {
            String mimeType = MimeTypeHelper.toLabel(row.mimeType);
            String messageType = (row.messageType == 0 ? activity.getString(R.string.send) : activity.getString(R.string.received));
            // Only "Image" is compared ignoring case; the other labels must match exactly.
            message = mimeType.equalsIgnoreCase("Image") ? activity.getString(R.string.image) + " " + messageType :
                    mimeType.equals("Location") ? activity.getString(R.string.location) + " " + messageType :
                            mimeType.equals("Contact") ? activity.getString(R.string.contact) + " " + messageType :
                                    mimeType.equals("Document") ? activity.getString(R.string.document) + " " + messageType :
                                            mimeType.equals("Audio") ? activity.getString(R.string.audio) + " " + messageType :
                                                    mimeType.equals("Video") ? activity.getString(R.string.video) + " " + messageType :
                                                            mimeType;
        }
        return message;
    }

    /**
     * Lists contacts from loader 1120; selection is keyed by normalized number only, never by
     * group id.
     */
    private final class SalamNumberAdapter extends CursorAdapter {
        LayoutInflater inflater;
        Context context;

        SalamNumberAdapter(Context context, Cursor c) {
            super(context, c);
            this.context = context;
            // The inflater is fetched once here and reused by every newView.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.contact_holder_simple, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            LinearLayout mainContent = view.findViewById(R.id.main_content);
            final TextView nameView = (TextView) view.findViewById(R.id.name);
            final TextView numberView = (TextView) view.findViewById(R.id.number);
            ImageView avatarView = (ImageView) view.findViewById(R.id.ivPhoneContactImage);
            final ImageView tickView = (ImageView) view.findViewById(R.id.tick);

            final String name = cursor.getString(cursor.getColumnIndex("name"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            // A contact without a name shows its number in the name field as well as in the number
            // field.
            if (name == null) {
                nameView.setText(number);
            } else {
                nameView.setText(name);
            }
            numberView.setText(number);
            String path = ProfilePhotos.getProfilePhotoPath(ShareDataFromExternalAppActivity.this, number);
            ImageUtil.loadFileImage(ShareDataFromExternalAppActivity.this, path, avatarView, nameView.getText().toString());
            final String key = NetworkUtil.normalizeNumber(number);

                mainContent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!selectedNumbers.contains(key)) {
                            tickView.setVisibility(View.VISIBLE);
                            selectedNumbers.add(key);
                            Contact contact = new Contact(key);
                            // A null name is left unset, so the confirmation falls back to the
                            // contact's number, which is the normalized key.
                            if (name != null)
                                contact.name = name;
                            contact.imageUri = path;
                            selectedContacts.add(contact);
                            showSelectionPanel();

                        } else {
                            tickView.setVisibility(View.GONE);
                            selectedNumbers.remove(key);
                            int indexOfRemove = -100;
                            for (int i = 0; i < selectedContacts.size(); i++) {
                                if (selectedContacts.get(i).phoneNumber.equalsIgnoreCase(key)) {
                                    indexOfRemove = i;
                                }
                            }
                            if (indexOfRemove >= 0) {
                                selectedContacts.remove(indexOfRemove);
                            }
                        }
                        // The strip and the recent-chat list are refreshed so a person shown in
                        // both lists gets the same tick.
                        selectedAdapter.updateContacts(selectedContacts);
                        recentChatAdapter.notifyDataSetChanged();

                    }
                });

            // Ticks are set again on every bind because list views are recycled between rows.
            if (selectedNumbers.contains(key)) {
                tickView.setVisibility(View.VISIBLE);
            } else {
                tickView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keys of the selected rows, normalized numbers or raw group ids, which both list adapters
     * check to draw ticks; kept alongside selectedContacts.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    /**
     * Sends a local broadcast inside this app's process; the extra is stored under the given key
     * as the number, the text and "1".
     */
    private static void sendDialerIntent(ShareDataFromExternalAppActivity activity, String key, String number, String text) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, new String[]{number, text, "1"});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Records the outgoing group file as a message log entry, then broadcasts a fileupload request
     * carrying the same callId so the entry and the upload share one id.
     */
    private static void sendFileUpload(ShareDataFromExternalAppActivity activity, String filePath, String number, String caption) {
        FileQueueEntry dataTransfer = new FileQueueEntry();
        // Wraps the path and caption in a marker string, e.g. path "/a.jpg" with an empty caption
        // gives "senderSendFILESender:{{{/a.jpg:::::}}}".
        dataTransfer.content = "senderSendFILESender:{{{" + filePath + ":::::" + caption + "}}}";
        dataTransfer.number = "";
        dataTransfer.timestamp = System.currentTimeMillis();
        dataTransfer.messageType = 0;
        dataTransfer.notification = 0;
        dataTransfer.deliveryStatus = -1;
        // With number empty, the callId is the current time followed directly by the unique
        // suffix.
        dataTransfer.callId = System.currentTimeMillis() + dataTransfer.number + NetworkUtil.getUniqueSuffix();
        dataTransfer.filePath = filePath;
        dataTransfer.groupId = number;
        dataTransfer.encrypted = 1;

        DataHelper.getInstance(activity).createGroupMessageLog(dataTransfer);


        String callId = dataTransfer.callId;
        Log.d("tovin", "File TransfersendIntentMessageFileUploadToDialer");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The request carries an empty first field, the group id, the path, the callId, the
        // caption and "1".
        intent.putExtra("fileupload", new String[]{"", number, filePath, callId, caption, "1"});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

}
