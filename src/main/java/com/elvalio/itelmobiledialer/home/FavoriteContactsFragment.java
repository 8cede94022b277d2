/*
 * Lists the contacts flagged is_favourite in the local contacts table, filtered by a search text,
 * and lets each one be called or removed from favourites. Loader 50 runs the query in the
 * background using searchQuery. onLoadFinished gives its cursor to the adapter, which binds rows
 * from it and shows the empty view when it has no rows. onSearchQuery and setUserVisibleHint
 * change searchQuery and restart that loader, so the text is state shared between the UI and each
 * load. Local dashboard broadcasts only rebind rows, and an item action opens a dialog that clears
 * the favourite flag in both the local and the system contacts.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.PresenceResolver;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.testunit.TestReport;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ItemActions;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

import java.util.HashSet;

/**
 * Search text arrives through SearchQueryListener, and loading uses raw LoaderCallbacks, so
 * onLoadFinished has to cast its data to Cursor.
 */
public final class FavoriteContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchQueryListener {

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    FavoriteContactsAdapter contactsAdapter;
    LinearLayout emptyListHolder;

    /**
     * Read by both Back key listeners: while it is true, Back sets it false and rebinds rows
     * instead of passing the key on or finishing the activity.
     */
    boolean searchActive = false;
    HashSet<String> lookupKeys = new HashSet<>();

    /**
     * Text matched by the loader. The empty default makes the pattern %%, which matches every
     * favourite whose name or processed number is not null.
     */
    String searchQuery = "";

    public static String getFragmentTag() {
        return "FavoriteContactsFragmentTag";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorite_contacts_layout, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        emptyListHolder = (LinearLayout) rootView.findViewById(R.id.llEmptyListHolder);

        TextView emptyListDescription = (TextView) rootView.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyListIcon = (ImageView) rootView.findViewById(R.id.ivEmptyListIcon);

        emptyListDescription.setText(getString(R.string.noFavoriteContact));
        emptyListIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_big_favorite));

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        contactsAdapter = new FavoriteContactsAdapter(getActivity());
        recyclerView.setAdapter(contactsAdapter);
        // The adapter is passed as the ItemActions.ItemActionListener, so onItemAction below
        // receives the position of the row acted on.
        ItemActions.attach(getActivity(), recyclerView, contactsAdapter);

        // 50 is the id that onCreateLoader and onLoadFinished check and that restartLoader and
        // destroyLoader reuse. For any other id, onCreateLoader returns a null loader.
        getLoaderManager().initLoader(50, null, this);

        IntentFilter dashboardIntentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // Registered here and unregistered in onDestroy. The receiver only rebinds rows, so it
        // relies on contactsAdapter, which is set just above.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dashboardReceiver, dashboardIntentFilter);

        // Focus lets the root view receive key events, so the listener below can see Back.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only while searchActive. Otherwise, returning false lets the
                // key go on to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && searchActive) {
                    searchActive = false;
                    if (contactsAdapter != null) {
                        contactsAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Both extras keys lead to a full rebind, which rereads MemoryCache, presence and
     * ProfilePhotos for each row. Intents without extras, or with other keys, are ignored.
     */
    BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")) {
                    contactsAdapter.notifyDataSetChanged();

                } else if (bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")) {
                    contactsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        AsyncCursorLoader loader = null;
        // Only id 50 is built; for any other id, null is returned.
        if (id == 50) {
            TestReport.recordHit(TestType.FAVORITES_CONTACT_LOADER);

            loader = new AsyncCursorLoader(getActivity()) {
                @Override
                public Cursor loadInBackground() {
                    // The background load and a direct loadCursor call run the same query.
                    return loadCursor();
                }

                @Override
                public Cursor loadCursor() {

                    Cursor cursor = null;
                    try {

                        DataHelper dataHelper = DataHelper.getInstance(getActivity());

                        // searchQuery is read once, as each load starts. onSearchQuery restarts
                        // the loader, so a newer text gets a new load.
                        String searchText = searchQuery;

                        String name = "name";
                        String number = "processed_number";
                        // Both ? marks are bound to the same pattern, so the text is matched
                        // against name or processed_number as an argument rather than spliced into
                        // the SQL. For a search of 70 the pattern is %70%, which matches any
                        // number containing 70. A % or _ typed by the user also acts as a
                        // wildcard.
                        String searchSelection = " (" + name + " like ? OR " + number + " like ? )";
                        String likeArgument = "%" + searchText + "%";

                        // group by contact_id keeps one row per contact even when several rows
                        // share that id. COLLATE LOCALIZED sorts names by the device locale.
                        String query = "SELECT * FROM contacts where is_favourite=1 AND "
                                + searchSelection + " group by contact_id " + " ORDER BY contacts.name COLLATE LOCALIZED ASC";

                        cursor = dataHelper.readableDatabase.rawQuery(query, new String[]{likeArgument, likeArgument});
                        // A query with no rows is closed and returned as null, so the adapter's
                        // null check and getItemCount treat "no match" the same as "no cursor".
                        if (cursor != null && !cursor.moveToFirst()) {
                            cursor.close();
                            cursor = null;
                        }

                        if (cursor != null && cursor.moveToFirst()) {
                            registerContentObserver(cursor, DataHelper.CONTACTS_URI);
                        } else {
                            cursor = null;
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        cursor = null;
                    }

                    return cursor;
                }
            };
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (loader.getId() == 50) {
            if (contactsAdapter != null) {
                // data may be null here, and getItemCount then shows the empty view. Scrolling to
                // the top after each load keeps a new search result in view from its first row.
                contactsAdapter.cursor = cursor;
                contactsAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onDestroyView() {
        // The loader feeds this view's adapter, so it is destroyed with the view. onCreateView
        // starts it again with initLoader.
        getLoaderManager().destroyLoader(50);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView. After this call, no dashboard broadcast
        // reaches the adapter.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dashboardReceiver);
    }

    @Override
    public void onSearchQuery(String queryText) {
        // restartLoader drops the running load and builds a new one through onCreateLoader, which
        // reads the searchQuery just stored.
        searchQuery = queryText;
        getLoaderManager().restartLoader(50, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // This replaces the key listener set in onCreateView. Back, on key down, leaves search
            // mode as that one did, else finishes the activity; other keys are passed on.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    if (searchActive) {
                        searchActive = false;
                        if (contactsAdapter != null) {
                            contactsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        getActivity().finish();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a visible fragment is hinted hidden, a non-empty search is cleared and the full
        // list is reloaded. An empty search needs no reload.
        if (isVisible() && !isVisibleToUser) {
            if (!searchQuery.equals("")) {
                searchQuery = "";
                getLoaderManager().restartLoader(50, null, this);
            }
        }
    }

    /**
     * Binds rows straight from the cursor set by onLoadFinished, moving that one cursor to each
     * row as it is bound or acted on. The item count also comes from this cursor.
     */
    private final class FavoriteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemActions.ItemActionListener {

        Cursor cursor = null;
        Context context;

        protected FavoriteContactsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.favorite_contact_single_item, parent, false);
            return new FavoriteContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            if (viewHolder instanceof EmptyViewHolder) {
                final EmptyViewHolder holder = (EmptyViewHolder) viewHolder;
                holder.emptyText.setText(R.string.empty_contact_list);
            } else if (viewHolder instanceof FavoriteContactViewHolder) {
                final FavoriteContactViewHolder holder = (FavoriteContactViewHolder) viewHolder;

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared cursor is moved back to this row on click, because binding
                        // other rows moves it. The call then uses this row's lookup key and
                        // number.
                        cursor.moveToPosition(position);
                        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                        String number = cursor.getString(cursor.getColumnIndex("number"));

                        CallHelper.callContact(getActivity(), lookupKey, number);
                    }
                });

                if (cursor != null) {
                    try {

                        // getAdapterPosition gives the holder's current position, and the cursor
                        // is moved there before ContactRow reads its columns.
                        int pos = holder.getAdapterPosition();
                        cursor.moveToPosition(pos);

                        ContactRow contactRow = new ContactRow(cursor);

                        ImageUtil.loadFileImage(getActivity(), contactRow.photoUri, holder.contactImage, contactRow.name);

                        holder.nameText.setText(contactRow.name);

                        // A processed number found in MemoryCache.subscriberLookupKeys is shown as an app
                        // user with a presence dot. Other rows hide both views, which recycled
                        // rows need.
                        if (MemoryCache.subscriberLookupKeys.containsKey(contactRow.processedNumber)) {
                            holder.onlineStatus.setVisibility(View.VISIBLE);
                            holder.salamUserIndicator.setVisibility(View.VISIBLE);

                            // Each of the four presence values sets its own circle drawable as the
                            // dot's background.
                            switch (PresenceResolver.getPresence(contactRow.processedNumber)) {
                                case Online:
                                    holder.onlineStatus.setBackgroundResource(R.drawable.online_circle_border);
                                    break;
                                case Away:
                                    holder.onlineStatus.setBackgroundResource(R.drawable.away_circle_border);
                                    break;
                                case Busy:
                                    holder.onlineStatus.setBackgroundResource(R.drawable.busy_circle_border);
                                    break;
                                case Offline:
                                    holder.onlineStatus.setBackgroundResource(R.drawable.offline_circle_border);
                                    break;
                            }

                        } else {
                            holder.salamUserIndicator.setVisibility(View.GONE);
                            holder.onlineStatus.setVisibility(View.GONE);
                        }

                        holder.numberText.setText(contactRow.number);

                        // A profile photo path found for the processed number replaces photo_uri,
                        // and the image is loaded again with it. When the path is null, the
                        // contact's own photo_uri is loaded a second time.
                        String photoUri = ProfilePhotos.getProfilePhotoPath(getActivity(), contactRow.processedNumber);
                        if (photoUri != null) {
                            contactRow.photoUri = photoUri;
                        }

                        ImageUtil.loadFileImage(getActivity(), contactRow.photoUri, holder.contactImage, contactRow.name);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;

            // RecyclerView asks for the count on each data change. This method therefore also
            // shows the empty-list holder for a null or empty cursor, and hides it otherwise.
            if (cursor == null || cursor.getCount() == 0) {
                emptyListHolder.setVisibility(View.VISIBLE);
                count = 0;
            } else {
                emptyListHolder.setVisibility(View.GONE);
                count = cursor.getCount();
            }

            return count;
        }

        /**
         * Returns the default type for every row, so onCreateViewHolder always builds a
         * FavoriteContactViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * The lookup key and name of the acted-on row are read first. The dialog callbacks then
         * use those values, wherever the cursor is moved later.
         */
        @Override
        public void onItemAction(final int position) {
            cursor.moveToPosition(position);
            final String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Remove Favorite Contact");
            builder.setMessage("Are you sure you want to remove " + name + " from favorite?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The favourite flag is cleared first in the app's contacts database. It is
                    // then cleared as starred 0 in every system contact row with the same lookup
                    // key.
                    ContactsDatabase.ContactRemover.unmarkFavourite(lookupKey);


                    ContentValues values = new ContentValues();
                    values.put("starred", 0);

                    getActivity().getContentResolver().update(
                            ContactsContract.Contacts.CONTENT_URI,
                            values,
                            ContactsContract.Contacts.LOOKUP_KEY + "= ?",
                            new String[]{lookupKey}
                    );


                    AppLog.show(name + " has been removed from favorite");
                    // Rebinding here redraws rows from the current cursor. This method does not
                    // reload the cursor itself.
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining or cancelling changes no data but still rebinds every row, so the
                    // acted-on row is drawn again from the cursor.
                    notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    contactsAdapter.notifyDataSetChanged();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyText;

            protected EmptyViewHolder() {
                super(null);
            }
        }

        final class FavoriteContactViewHolder extends RecyclerView.ViewHolder {

            ImageView onlineStatus;
            TextView nameText;
            ImageView contactImage;
            TextView numberText;
            ImageView salamUserIndicator;

            private FavoriteContactViewHolder(final View itemView) {
                super(itemView);

                contactImage = (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
                nameText = (TextView) itemView.findViewById(R.id.tvNameOfQuotee);
                numberText = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
                onlineStatus = (ImageView) itemView.findViewById(R.id.onlineStatus);
                salamUserIndicator = (ImageView) itemView.findViewById(R.id.ivSalamUserIndicator);

            }
        }

    }

    /**
     * Copies five columns from the cursor's current row, so moving the cursor later does not
     * change it. A null cursor leaves every field null.
     */
    private final class ContactRow {
        String name;
        String photoUri;
        String lookupKey = null;
        String number = null;
        String processedNumber;

        private ContactRow(Cursor cursor) {
            if (cursor != null) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                number = cursor.getString(cursor.getColumnIndex("number"));
                processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
            }
        }
    }
}
