/*
 * Shows contacts as a scrollable list with a letter index strip, an invite card first when no
 * search is active and a search card last when one is. Loader 50 runs the query chosen by
 * contactType and searchText in the background. onLoadFinished scans the result once to fill
 * sectionIndexMap, which it shares with IndexFragment, and positionByNumber, then passes the
 * cursor to ContactAdapter. Tab clicks, search queries and leaving the page change those two
 * fields and restart the loader, while local broadcasts redraw either every row or just the row
 * for one number. Contacts are deleted after a confirmation dialog, either the checked set through
 * onControlRequest or a single row through the adapter's onItemAction.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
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
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.home.blocklist.BlockedContactActivity;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.PresenceResolver;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.testunit.TestReport;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CallHelper;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ItemActions;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TextHighlighter;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.TableUris;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class PhoneBookFragment extends Fragment implements LoaderManager.LoaderCallbacks, Controllable, SearchQueryListener {
    /**
     * These three constants are view type ids returned by getItemViewType and matched in
     * onCreateViewHolder; their values only need to differ from each other.
     */
    private static final int VIEW_TYPE_CONTACT_ENTRY = 5000;
    private static final int VIEW_TYPE_SEARCH_CARD = 6000;
    private static final int VIEW_TYPE_INVITE_CARD = 7000;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    LinearLayout emptyListHolder;
    LinearLayoutManager linearLayoutManager;
    ContactAdapter adapter;
    FrameLayout indexFragmentHolder;
    ListView indexListView;
    TextView allContactsTab;
    TextView appContactsTab;
    TextView contactCountView;
    boolean hasOptionMenu;
    Controllable controllable;
    int appBlueColor;
    /**
     * Maps a cursor row index to whether that row starts a new letter section; it is filled as
     * rows are bound in onBindViewHolder.
     */
    SparseBooleanArray selectedPositions = new SparseBooleanArray();
    /**
     * Maps a cursor row index to its ContactRow section header: a letter, "#", or the single space
     * that marks a row without a header.
     */
    SparseArray<String> sectionLetters = new SparseArray<>();
    /**
     * Maps a letter to an adapter position for the index strip. onCreateView hands this same map
     * object to IndexFragment, so onLoadFinished clears and refills it in place instead of
     * replacing it.
     */
    Map<String, Integer> sectionIndexMap = new HashMap<>();
    IndexFragment indexFragment = null;
    /**
     * An empty string means no search is active. It decides whether adapter position 0 is the
     * invite card and whether the last position is the search card, so every position-to-row
     * mapping reads it.
     */
    String searchText="";
    boolean selectionMode=false;
    /**
     * Holds the lookup keys of rows whose checkbox is ticked; DELETE_CONTENT deletes exactly these
     * keys, and exitSelectionMode empties the set.
     */
    HashSet<String> selectedKeys=new HashSet<>();
    /**
     * Chooses which query loadCursor runs; it is read during the background load, so it must be
     * set before the loader is restarted.
     */
    private  ContactType contactType= ContactType.All;
    /**
     * Maps a processed number to an adapter position and is rebuilt on each load, so a presence
     * broadcast for one number redraws just that row.
     */
    HashMap<String,Integer>positionByNumber=new HashMap<>();


    private static final String[] projection={
            ContactsContract.Contacts.LOOKUP_KEY ,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
    };

    /**
     * Listens for local broadcasts on the dashboard action. The checks run in order, so a bundle
     * carrying more than one of these keys takes the first matching branch; a broadcast without
     * extras is ignored.
     */
    BroadcastReceiver contactChangeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle= intent.getExtras();
            if(bundle!= null){
                if(bundle.containsKey("TYPE_SUBSCRIBER_INFO_LOADED_SIGNAL")){
                    adapter.notifyDataSetChanged();
                }
                else if(bundle.containsKey("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE")){
                    adapter.notifyDataSetChanged();
                }
                else if(bundle.containsKey("KEY_NUMBER")){
                    String number=bundle.getString("KEY_NUMBER");
                    if(positionByNumber.containsKey(number)) {
                        // Records a test hit for every number broadcast that matches a shown row,
                        // plus one hit naming the active tab.
                        TestReport.recordHit(TestType.SUBSCRIBER_LOADER);
                        if(contactType.equals(ContactType.SALAM)){
                            TestReport.recordHit(TestType.BROADCAST_CHANGE_LOADER_salam);
                        }
                        if(contactType.equals(ContactType.All)){
                            TestReport.recordHit(TestType.BROADCAST_CHANGE_LOADER);
                        }
                        Log.i("testLog",">> " + number);
                        // The stored value is already an adapter position, so it is passed to
                        // notifyItemChanged as it is.
                        adapter.notifyItemChanged(positionByNumber.get(number));
                    }

                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 50 is the only one this fragment starts; any other id yields no loader.
        return id==50?new AsyncCursorLoader(getActivity()){
            @Override
            public Object loadInBackground() {
                // The background load delegates to loadCursor, so every contact type shares the
                // same empty-result and error handling.
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                Cursor cursor=null;
                try {
                    if(contactType.equals(ContactType.FAVORITE)){
                        String searchQuery=searchText;
                        // Favourites match the search text anywhere in the name or the processed
                        // number. An empty searchText gives "%%", which matches every favourite
                        // whose name or processed_number is not null; grouping by processed_number
                        // keeps one row per number.
                        String whereClause= " (name like ? OR processed_number like ? )";
                        String likeArgument = "%" + searchQuery + "%";
                        cursor= ContactsDatabase.readDatabase.rawQuery("SELECT * FROM contacts where is_favourite=1 AND " + whereClause + " group by processed_number  ORDER BY contacts.name COLLATE LOCALIZED ASC", new String[]{likeArgument, likeArgument});
                        if (cursor == null || !cursor.moveToFirst()) {
                            cursor = null;
                        }
                    }
                    else if(contactType.equals(ContactType.SALAM)){
                        cursor= ContactsDatabase.ContactQueries.searchContactsByNumber(searchText);

                    }
                    else if(contactType.equals(ContactType.BLOCKED)){
                        cursor= BlockDatabase.searchBlockedContacts(searchText);
                    }
                    else{
                        cursor= ContactsDatabase.ContactQueries.searchContacts(searchText);
                    }
                    // Only a cursor holding at least one row is registered with TableUris.CONTACTS
                    // and returned. An empty cursor becomes null, which onLoadFinished treats the
                    // same as no contacts.
                    if(cursor!=null && cursor.moveToFirst())
                        registerContentObserver(cursor, TableUris.CONTACTS);
                    else
                        cursor=null;

                } catch (Exception e) {
                    // Any failure in a query is logged and reported as null, so the list falls
                    // back to its empty or search-card state and the error never reaches the
                    // loader.
                    AppLog.d(e.getLocalizedMessage());
                    e.printStackTrace();
                    cursor=null;
                }
                return cursor;
            }
        }:null;
    }

    /**
     * Runs with the cursor that loadCursor returned. It builds sectionIndexMap and
     * positionByNumber in one pass over the rows, then rewinds the cursor and hands it to the
     * adapter, so both maps describe the same rows the adapter draws.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor= (Cursor) data;
        if(loader.getId()==50){
            if(contactType.equals(ContactType.SALAM)){
                // Records a test hit for each finished load on the active tab, whether the result
                // is empty or not.
                TestReport.recordHit(TestType.APP_CONTACTS_LOADER);
            }
            if(contactType.equals(ContactType.All)){
                TestReport.recordHit(TestType.ALL_CONTACTS_LOADER);
            }
            // A null or empty result clears the adapter's cursor, so getItemCount falls back to a
            // single search card or to no items.
            if(cursor==null || cursor.getCount()==0) {
                if(adapter!=null) {
                    adapter.swapCursor(null);
                }
                // updateEmptyState only acts when no search is active; during a search the empty
                // holder stays hidden and the search card remains.
                updateEmptyState();
                contactCountView.setText(getString(R.string.noContactFound));
            }
            else {
                showContactList();
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    int i=0;
                    positionByNumber.clear();
                    sectionIndexMap.clear();
                    do {
                        String processedNumber=cursor.getString(cursor.getColumnIndex("processed_number"));
                        // The index strip's letters: the first row under each, after the invite
                        // card when no search is active.
                        String name=cursor.getString(cursor.getColumnIndex("name"));
                        // Names that start with a non-ASCII letter, a digit or a symbol, such as
                        // "Émile" or "5th", fall under "#", as do null and empty names.
                        char first=name==null || name.isEmpty()? '#' : Character.toUpperCase(name.charAt(0));
                        String letter=first>='A' && first<='Z'? String.valueOf(first) : "#";
                        if(!sectionIndexMap.containsKey(letter)){
                            // Worked example: with no search and rows "anna", "Ben", "bob", the
                            // pass records A at 1 and B at 2, because position 0 is the invite
                            // card. With a search active, the same rows give A at 0 and B at 1.
                            // "bob" adds nothing because B is already present.
                            sectionIndexMap.put(letter, searchText.length()==0? i + 1 : i);
                        }
                        if(MemoryCache.subscriberLookupKeys.containsKey(processedNumber)){
                            // Stored as i + 1 because the invite card occupies adapter position 0
                            // when no search is active. Only numbers present in
                            // MemoryCache.subscriberLookupKeys are indexed, so presence broadcasts for other
                            // numbers cause no redraw.
                            positionByNumber.put(processedNumber,i + 1);
                        }
                        i++;
                    } while (cursor.moveToNext());
                    // The scan leaves the cursor past its last row, so it is moved back to a valid
                    // row before the adapter takes it.
                    cursor.moveToFirst();
                    if (adapter!=null) {
                        // The count text covers only the contact rows, not the invite or search
                        // card.
                        contactCountView.setText(cursor.getCount() + " " + getString(R.string.contactsZZZ));
                        adapter.swapCursor(cursor);
                    }
                    else
                        contactCountView.setText(getString(R.string.noContactFound));
                }
            }
        }
    }
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Creates the fragment with KEY_HAS_OPTION_MENU set to true. onCreate reads this flag from the
     * arguments, so the fragment is meant to be created through this method.
     */
    public static PhoneBookFragment newInstance(){
        Bundle args=new Bundle();
        args.putBoolean("KEY_HAS_OPTION_MENU",true);
        final PhoneBookFragment phoneBookFragment=new PhoneBookFragment();
        phoneBookFragment.setArguments(args);
        return phoneBookFragment;
    }


    /**
     * Binds the views, tabs and adapter, attaches IndexFragment with the shared layout manager and
     * sectionIndexMap, starts loader 50 and registers contactChangeReceiver. The host activity
     * must implement Controllable, because it is cast directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView= inflater.inflate(R.layout.phone_book_layout, container, false);

        controllable= (Controllable) getActivity();
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv);
        appContactsTab= (TextView) contentView.findViewById(R.id.tvAppContact);
        allContactsTab= (TextView) contentView.findViewById(R.id.tvAllContact);
        contactCountView= (TextView) contentView.findViewById(R.id.tvContactCount);
        // Each tab colours itself with the accent colour, greys the other tab and reloads with its
        // own contact type; All and SALAM are the only types these tabs set.
        allContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allContactsTab.setTextColor(ContextCompat.getColor(getActivity(),R.color.accent));
                appContactsTab.setTextColor(ContextCompat.getColor(getActivity(),R.color.gray));
                setContactType(ContactType.All);
            }
        });
        appContactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allContactsTab.setTextColor(ContextCompat.getColor(getActivity(),R.color.gray));
                appContactsTab.setTextColor(ContextCompat.getColor(getActivity(),R.color.accent));
                setContactType(ContactType.SALAM);
            }
        });
        contactCountView= (TextView) contentView.findViewById(R.id.tvContactCount);
        indexListView=(ListView)contentView.findViewById(R.id.lvIndex);
        indexFragmentHolder=(FrameLayout)contentView.findViewById(R.id.indexFragmentHolderPhoneBook);
        // The index strip stays hidden until showContactList runs for a non-empty result.
        indexFragmentHolder.setVisibility(View.GONE);

        //empty list holder
        emptyListHolder= (LinearLayout) contentView.findViewById(R.id.llEmptyListHolder);
        TextView emptyListDescription= (TextView) contentView.findViewById(R.id.tvEmptyListDescription);
        ImageView emptyListIcon= (ImageView) contentView.findViewById(R.id.ivEmptyListIcon);
        emptyListDescription.setText(getString(R.string.noContactFound));
        emptyListIcon.setImageResource(R.drawable.empty_list_salam_icon);




        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        adapter = new ContactAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // ItemActions receives the adapter as its listener; the adapter's onItemAction handles the
        // action for a given position.
        ItemActions.attach(getActivity(), recyclerView, adapter);
        indexFragment = new IndexFragment();
        indexFragment.layoutManager = linearLayoutManager;
        indexFragment.letterPositions = sectionIndexMap;
        // Using replace keeps a single IndexFragment in the holder when the view is created again.
        getChildFragmentManager().beginTransaction().replace(R.id.indexFragmentHolderPhoneBook, indexFragment).commit();
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        // initLoader reuses loader 50 if it already exists and otherwise creates it through
        // onCreateLoader.
        getLoaderManager().initLoader(50,null,this);
        IntentFilter intentfilter=new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // The receiver is registered each time the view is created and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactChangeReceiver,intentfilter);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag set by newInstance; getArguments() must not be null at this point.
        hasOptionMenu= getArguments().getBoolean("KEY_HAS_OPTION_MENU");
        setHasOptionsMenu(hasOptionMenu);
        appBlueColor=ContextCompat.getColor(getActivity(),R.color.appBlue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Destroying loader 50 before the view is torn down stops further load results from
        // reaching this view.
        getLoaderManager().destroyLoader(50);
        super.onDestroyView();
    }

    /**
     * DELETE_CONTENT with at least one selected key asks for confirmation; with no keys it does
     * nothing. Every way out of the dialog, whether Yes, Never Mind or cancel, calls
     * exitSelectionMode.
     */
    @Override
    public void onControlRequest(ControlRequestType requestType) {
        if(requestType== ControlRequestType.DELETE_CONTENT){
            if(selectedKeys.size()>0){
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Contact");
                builder.setMessage("Are you sure you want to delete " + selectedKeys.size() + " contacts");
                builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected contact is removed from the system contacts through its
                        // lookup URI and from ContactsDatabase by the same key.
                        for(String key:selectedKeys){
                            Uri uri= Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
                            getActivity().getContentResolver().delete(uri, null, null);
                            ContactsDatabase.ContactRemover.deleteContact(key);
                        }
                        exitSelectionMode();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitSelectionMode();
                        dialog.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exitSelectionMode();
                    }
                });
                builder.create().show();
            }



        }
        else if(requestType== ControlRequestType.CANCEL_SELECTION){
            exitSelectionMode();
        }
    }

    private void updateEmptyState(){
        // During a search nothing changes here, because the search card is still shown as the only
        // item.
        if(searchText.length()==0){
            emptyListHolder.setVisibility(View.VISIBLE);
            indexFragmentHolder.setVisibility(View.GONE);
        }
    }
    /**
     * Shows the list area and the index strip; getItemCount calls this whenever the cursor is
     * open.
     */
    private void showContactList(){
        emptyListHolder.setVisibility(View.GONE);
        indexFragmentHolder.setVisibility(View.VISIBLE);
    }
    /**
     * The keyword is stored first because loadCursor reads searchText. Without an attached
     * activity only the text is kept, and it takes effect on the next load.
     */
    @Override
    public void onSearchQuery(String keyword) {
        searchText=keyword;
        if(getActivity()!=null){
            getLoaderManager().restartLoader(50,null,this);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts,menu);
    }

    /**
     * Returns true only for the account, blocked and favourite items, each of which opens its own
     * activity; any other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled=false;
        switch (item.getItemId()) {
            case R.id.menuAccount:
                startActivity(new Intent(getActivity(), AccountActivity.class));
                isItemHandled=true;
                break;
            case R.id.menuBlockedContacts:
                startActivity(new Intent(getActivity(), BlockedContactActivity.class));
                isItemHandled=true;
                break;
            case R.id.menuFavoritesContacts:
                startActivity(new Intent(getActivity(), FavoriteContactsActivity.class));
                isItemHandled=true;
                break;

        }
        return isItemHandled;
    }

    /**
     * The type is stored before the restart because loadCursor reads contactType during the load.
     * An exception from the restart is printed, and the new type stays in place.
     */
    private void setContactType(ContactType type) {
        try{
            contactType=type;
            getLoaderManager().restartLoader(50,null,this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the host for CHANGE_GUI_TO_BALANCE_VIEW_MODE, resets the index strip width to the
     * standard_32 dimension, clears the selection, redraws every row and rebuilds the options
     * menu. It needs an attached activity because it calls getActivity() directly.
     */
    final void exitSelectionMode() {
        controllable.onControlRequest(ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
        ViewGroup.LayoutParams layoutParams = indexFragmentHolder.getLayoutParams();
        layoutParams.width = getActivity().getResources().getDimensionPixelSize(R.dimen.standard_32);
        indexFragmentHolder.setLayoutParams(layoutParams);
        selectionMode = false;
        selectedKeys.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        getActivity().invalidateOptionsMenu();
    }




    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisible()){
            return;
        }
        if(!isVisibleToUser){
            if(selectionMode){
                exitSelectionMode();
            }
            if(!searchText.equals("")){
                searchText="";
                getLoaderManager().restartLoader(50,null,this);
            }
        }
    }

    /**
     * Draws rows from the fragment's cursor plus one extra slot: the invite card at position 0
     * when there is no search, or the search card at the end when there is one. Every
     * position-to-row mapping subtracts one only when searchText is empty.
     */
    public final class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemActions.ItemActionListener {
        Cursor cursor = null;
        Context context;

        public ContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the cursor and redraws every item. With null, getItemCount gives one search
         * card during a search and zero items otherwise.
         */
        protected void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            notifyDataSetChanged();

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // getItemViewType only returns the three known types, so each of them gets a holder.
            RecyclerView.ViewHolder viewHolder=null;
            if(viewType==VIEW_TYPE_INVITE_CARD){
                View view= LayoutInflater.from(context).inflate(R.layout.invite_friend_item,parent,false);
                viewHolder=new InviteViewHolder(view);
            }
            else if(viewType==VIEW_TYPE_CONTACT_ENTRY){
                View view= LayoutInflater.from(context).inflate(R.layout.single_phonebook_entry,parent,false);
                viewHolder=new ContactViewHolder(view);
            }
            else if(viewType==VIEW_TYPE_SEARCH_CARD){
                View view= LayoutInflater.from(context).inflate(R.layout.directory_search_entry,parent,false);
                viewHolder=new SearchViewHolder(view);
            }
           return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Worked example: with searchText "ab" and a 3-row cursor, position 3 equals
            // getCount() and gets the search label. Because && binds tighter than ||, a closed
            // cursor leads here only during a search, while a null cursor always does.
            if (cursor == null || cursor.isClosed() && searchText.length()!=0 || (searchText.length()!=0 && position==cursor.getCount())){
                SearchViewHolder viewHolder=(SearchViewHolder)holder;
                viewHolder.addContactButton.setVisibility(View.GONE);
                viewHolder.searchLabel.setText(getString(R.string.search_for)+" \" "+searchText.trim()+"\" ");


            } else if (cursor != null && !cursor.isClosed() && searchText.length()==0 &&  position == 0) {
                        // The invite card shares the invitation text through a plain-text
                        // ACTION_SEND intent.
                        final InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
                        inviteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent inviteIntent=new Intent();
                                inviteIntent.setAction(Intent.ACTION_SEND);
                                inviteIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.invitationText));
                                inviteIntent.setType("text/plain");
                                startActivity(inviteIntent);
                            }
                        });

            }
            else {
                        final ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
                        // The click handlers use the position captured at bind time and map it to
                        // a cursor row the same way: the position itself during a search, position
                        // - 1 without one. Tapping the row calls CallHelper.callContact with that
                        // row's lookup key and number.
                        contactViewHolder.itemView.findViewById(R.id.mainContent). setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(searchText.length() > 0) {
                                    cursor.moveToPosition(position);
                                }
                                else {
                                    cursor.moveToPosition(position - 1);
                                }
                                String key= cursor.getString(cursor.getColumnIndex("lookup_key"));
                                String number = cursor.getString(cursor.getColumnIndex("number"));
                                CallHelper.callContact(getActivity(), key, number);
                            }
                        });
                        contactViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The photo opens the contact's screen; the same row mapping as
                                // the click above.
                                if(searchText.length() > 0) {
                                    cursor.moveToPosition(position);
                                }
                                else {
                                    cursor.moveToPosition(position - 1);
                                }
                                Intent intent=new Intent(getActivity(), ContactActivity.class);
                                intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", cursor.getString(cursor.getColumnIndex("lookup_key")));
                                intent.putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", cursor.getLong(cursor.getColumnIndex("contact_id")));
                                startActivity(intent);
                            }
                        });


                        CheckBox cbMarkIt = (CheckBox)contactViewHolder.itemView.findViewById(R.id.cbMarkIt);
                        // This listener is set before setChecked runs further down, so that call
                        // fires it. Because the checked state is taken from selectedKeys, the add
                        // or remove it triggers leaves the set as it was.
                        cbMarkIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if(searchText.length() > 0) {
                                    cursor.moveToPosition(position);
                                }
                                else {
                                    cursor.moveToPosition(position - 1);
                                }
                                String key = cursor.getString(cursor.getColumnIndex("lookup_key"));

                                if (isChecked) {
                                    selectedKeys.add(key);
                                }
                                else {
                                    selectedKeys.remove(key);
                                }

                            }

                        });
                        // Returning true consumes the long press, so it produces no click or other
                        // handling.
                        contactViewHolder.itemView.findViewById(R.id.mainContent). setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                return true;
                            }
                        });


                        if (cursor != null) {
                            try {

                                // Without a search the invite card takes position 0
                                int adjustedPosition = contactViewHolder.getAdapterPosition() - 1;
                                if (searchText.length() > 0) {
                                    adjustedPosition += 1;
                                }



                                // Worked example: with no search, adapter position 3 reads cursor
                                // row 2; with a search active, position 3 reads row 3.
                                cursor.moveToPosition(adjustedPosition);
                                final ContactRow contactEntry = new ContactRow(cursor);
                                // Stores true only for a row with a real header, since ContactRow
                                // sets " " for a row that continues the previous letter.
                                selectedPositions.put(adjustedPosition, !(contactEntry.sectionHeader==null ||contactEntry.sectionHeader.equals(" ")));

                                sectionLetters.put(adjustedPosition, contactEntry.sectionHeader);
                                // Matches the " " marker set by ContactRow when the row does
                                // not start a new section.
                                if (contactEntry.sectionHeader.toUpperCase().equals(" ")) {
                                    contactViewHolder.headerHolder.setVisibility(View.GONE);
                                } else {
                                    contactViewHolder.headerHolder.setVisibility(View.VISIBLE);
                                    contactViewHolder.sectionLetterView.setText(contactEntry.sectionHeader.toUpperCase());
                                }

                                // Search text made only of whitespace shows the plain name and
                                // number, the same as having no search.
                                if (TextUtils.isEmpty(searchText) || searchText.trim().length() <= 0) {
                                    contactViewHolder.nameView.setText(contactEntry.displayName);
                                    contactViewHolder.numberView.setText(contactEntry.number);
                                } else {
                                    // The user's own number, compared after normalising the number
                                    // from UserSession, is shown without highlighting and without
                                    // a section header.
                                    if(contactEntry.processedNumber.equals(NetworkUtil.normalizeNumber(UserSession.getUserNumber()))){
                                        contactViewHolder.headerHolder.setVisibility(View.GONE);
                                        contactViewHolder.nameView.setText(contactEntry.displayName);
                                        contactViewHolder.numberView.setText(contactEntry.number);

                                    }
                                    else {
                                        // TextHighlighter marks the search text inside both the
                                        // name and the number.
                                        SpannableString highlightedName = TextHighlighter.highlight(contactEntry.displayName, searchText);
                                        contactViewHolder.nameView.setText(highlightedName);

                                        SpannableString highlightedNumber = TextHighlighter.highlight(contactEntry.number, searchText);
                                        contactViewHolder.numberView.setText(highlightedNumber);
                                    }


                                }
                                // This lookup uses the processed number, while ContactRow's own
                                // lookup used the raw number column.
                                String profileImg = ProfilePhotos.getProfilePhotoPath(getActivity(), contactEntry.processedNumber);
                                if (MemoryCache.subscriberLookupKeys.containsKey(contactEntry.processedNumber)){
                                    contactViewHolder.onlineStatusView.setVisibility(View.VISIBLE);
                                    PresenceStatus presenceStatus = PresenceResolver.getPresence(contactEntry.processedNumber);
                                    // For every app user this first sets a filled presence circle.
                                    // The block further down replaces it with a bordered circle
                                    // unless the number is in MemoryCache.blockedNumbers.
                                    switch (presenceStatus){

                                        case Online:
                                            contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.green_circle);
                                            break;
                                        case Away:
                                            contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.orange_circle);
                                            break;
                                        case Busy:
                                            contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.magenta_circle);
                                            break;
                                        case Offline:
                                            contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.gray_circle);
                                            break;
                                        // A status other than the four listed hides the indicator.
                                        default:
                                            contactViewHolder.onlineStatusView.setVisibility(View.GONE);
                                    }

                                } else {
                                    contactViewHolder.onlineStatusView.setVisibility(View.GONE);
                                }

                                // A stored profile photo for the processed number takes priority
                                // over the photo found in ContactRow.
                                if (profileImg != null){
                                    contactEntry.photoUri= profileImg;
                                }
                                // The name text is passed to ImageUtil.loadFileImage together with
                                // the photo, which may still be null at this point.
                                ImageUtil.loadFileImage(getActivity(), contactEntry.photoUri, contactViewHolder.photoView, contactViewHolder.nameView.getText().toString());

                                // Numbers in blockedNumbers get an unblock button instead of the
                                // app-user indicator. The click unblocks by processed number, not
                                // by lookup key.
                                if (MemoryCache.blockedNumbers.contains(contactEntry.processedNumber)){
                                    contactViewHolder.appUserIndicator.setVisibility(View.GONE);
                                    contactViewHolder.unblockButton.setVisibility(View.VISIBLE);
                                    contactViewHolder.unblockButton.setOnClickListener(new View.OnClickListener() {
                                        @Override public void onClick(View v) {
                                            BlockListManager.ContactBlockBroadcasts.sendUnblockBroadcast(getActivity(), contactEntry.processedNumber);
                                        }
                                    });
                                } else {
                                    // App users who are not blocked get the app-user indicator and
                                    // a bordered presence circle; everyone else gets neither.
                                    if (MemoryCache.subscriberLookupKeys.containsKey(contactEntry.processedNumber)) {

                                        contactViewHolder.appUserIndicator.setVisibility(View.VISIBLE);
                                        contactViewHolder.onlineStatusView.setVisibility(View.VISIBLE);
                                        PresenceStatus presenceStatus = PresenceResolver.getPresence(contactEntry.processedNumber);
                                        switch (presenceStatus){
                                            case Online:
                                                contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.online_circle_border);
                                                break;
                                            case Away:
                                                contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.away_circle_border);
                                                break;
                                            case Busy:
                                                contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.busy_circle_border);
                                                break;
                                            case Offline:
                                                contactViewHolder.onlineStatusView.setBackgroundResource(R.drawable.offline_circle_border);
                                                break;
                                        }

                                    } else {
                                        contactViewHolder.appUserIndicator.setVisibility(View.GONE);
                                        contactViewHolder.onlineStatusView.setVisibility(View.GONE);
                                    }
                                    // Holders are reused, so an unblock button shown for a blocked
                                    // number must be hidden when the holder is bound to another
                                    // contact.
                                    contactViewHolder.unblockButton.setVisibility(View.GONE);

                                }



                                // Visibility and checked state are set on every bind because the
                                // holder may have shown another contact before.
                                if (selectionMode) {
                                    contactViewHolder.selectCheckBox.setVisibility(View.VISIBLE);
                                } else {
                                    contactViewHolder.selectCheckBox.setVisibility(View.GONE);
                                }
                                if (selectedKeys.contains(contactEntry.lookupKey)) {
                                    contactViewHolder.selectCheckBox.setChecked(true);
                                } else {
                                    contactViewHolder.selectCheckBox.setChecked(false);
                                }


                                contactViewHolder.headerHolder.setVisibility(View.GONE);

                                contactViewHolder.selectCheckBox.setVisibility(View.GONE);

                            } catch (Exception e) {
                                // Any failure while binding, such as a name that ContactRow cannot
                                // slice, is logged and leaves the row showing whatever it had
                                // before.
                                e.printStackTrace();
                                AppLog.d(e.getLocalizedMessage());
                            }


                        }

                    }
        }

        /**
         * Returns the total number of items in the data set hold by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            int size=0;
            // Besides counting, this toggles the list and empty views, so their visibility follows
            // every redraw.
            if(cursor != null && !cursor.isClosed()){
                showContactList();
                // Both branches add one slot: the invite card when there is no search, or the
                // search card when there is one.
                size= (searchText.length()==0? cursor.getCount()+1 : cursor.getCount()+1);

            }
            else {
                // Without a usable cursor, a search still shows its single search card.
                if (searchText.length()!=0) {
                    size=1;
                }
                else {
                    updateEmptyState();
                    size=0;
                }
            }

            return size;
        }

        /**
         * Called with the adapter position of an item the user acted on through ItemActions; a
         * contact row is deleted only after the user confirms.
         */
        @Override
        public void onItemAction(int position) {
            // Only a contact's row is deleted; a swiped invite or search card is drawn again.
            if(getItemViewType(position)!=VIEW_TYPE_CONTACT_ENTRY){
                notifyDataSetChanged();
                return;
            }
            // Subtracts one for the invite card when no search is active, as the row's click does.
            cursor.moveToPosition(searchText.length() > 0 ? position : position-1);
            // The lookup key and name are read now, because the dialog's buttons run later, when
            // the cursor may point at another row.
            final String key=cursor.getString(cursor.getColumnIndex("lookup_key"));
            String name=cursor.getString(cursor.getColumnIndex("name"));
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Contact");
            builder.setMessage("Are you sure you want to delete contact information of " + name);
            builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes removes the contact from ContactsDatabase and then from the system
                    // contacts through its lookup URI.
                    ContactsDatabase.ContactRemover.deleteContact(key);
                    Uri uri= Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
                    getActivity().getContentResolver().delete(uri,null,null);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Never Mind", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Never Mind redraws every item, so the acted-on row is drawn in place again;
                    // cancelling the dialog does the same below.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    adapter.notifyDataSetChanged();
                }
            });

            builder.create().show();
        }

        /**
         * Worked example: with no search and three rows, position 0 is the invite card and
         * positions 1 to 3 are contacts. With search "ab" and three rows, positions 0 to 2 are
         * contacts and position 3 is the search card. With a null cursor every position is a
         * search card.
         */
        @Override
        public int getItemViewType(int position) {
         int viewType=VIEW_TYPE_SEARCH_CARD;
            if(cursor != null && !cursor.isClosed() && searchText.length()==0 &&  position==0){
                viewType=VIEW_TYPE_INVITE_CARD;

            } else if (cursor != null && (!cursor.isClosed() || searchText.length()==0) && (searchText.length()==0|| position!=cursor.getCount())){
                viewType=VIEW_TYPE_CONTACT_ENTRY;
            }
            return viewType;
        }

        /**
         * Holds the views of one contact row, looked up once when the holder is created so binding
         * does not search the layout again.
         */
        final class ContactViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;
            TextView sectionLetterView;
            TextView nameView;
            TextView numberView;
            ImageView appUserIndicator;
            RelativeLayout headerHolder;
            CheckBox selectCheckBox;
            ImageView onlineStatusView;
            Button unblockButton;

            private ContactViewHolder(View itemView) {
                super(itemView);

                photoView= (ImageView) itemView.findViewById(R.id.ivPhoneContactImage);
                sectionLetterView= (TextView) itemView.findViewById(R.id.tvSectionLetter);
                nameView= (TextView) itemView.findViewById(R.id.tvNameOfQuotee);
                numberView= (TextView) itemView.findViewById(R.id.tvPhoneNumber);
                headerHolder=(RelativeLayout) itemView.findViewById(R.id.phoneContactHeaderHolder);
                selectCheckBox=(CheckBox) itemView.findViewById(R.id.cbMarkIt);
                onlineStatusView=(ImageView) itemView.findViewById(R.id.onlineStatus);
                appUserIndicator = (ImageView) itemView.findViewById(R.id.ivAppUserIndicator);
                unblockButton = (Button) itemView.findViewById(R.id.bUnblock);

            }
        }
        final class InviteViewHolder extends RecyclerView.ViewHolder {


            public InviteViewHolder(View itemView) {
                super(itemView);
            }
        }
        /**
         * The row, the label and the add button all run the same onClick. It opens
         * DirectorySearchActivity with the trimmed search text and adds
         * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY to the intent's existing flags.
         */
        final class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView searchLabel;
            ImageView addContactButton;
            LinearLayout rowLayout;

            private SearchViewHolder(View itemView) {
                super(itemView);
                searchLabel=(TextView)itemView.findViewById(R.id.tvSearchText);
                addContactButton=(ImageView)itemView.findViewById(R.id.ivAddToNewContact);
                rowLayout=(LinearLayout)itemView.findViewById(R.id.ll_row);
                rowLayout.setOnClickListener(this);
                addContactButton.setOnClickListener(this);
                searchLabel.setOnClickListener(this);

            }

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getActivity(),DirectorySearchActivity.class);
                intent.putExtra("search_text",searchText.trim());
                intent.setFlags(intent.getFlags()| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Reads one contact from the cursor's current row and works out its section header by
     * comparing it with the previous row; the cursor must already be on the wanted row.
     */
    final class ContactRow {
        String displayName;
        String number;
        String processedNumber;
        String photoUri;
        String sectionHeader = null;
        String lookupKey;


        public ContactRow(Cursor cursor) {
            if (cursor != null) {

                displayName = cursor.getString(cursor.getColumnIndex("name"));
                lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                number = cursor.getString(cursor.getColumnIndex("number"));
                // A stored photo for the raw number is preferred; the cursor's photo_uri column is
                // used only when no stored photo is found.
                photoUri=ProfilePhotos.getProfilePhotoPath(getActivity(),number);
                processedNumber=cursor.getString(cursor.getColumnIndex("processed_number"));
                if (photoUri==null){
                    photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                }


                boolean showHeader=false;
                // The first row always starts a section.
                if(cursor.getPosition()==0) {
                    showHeader=true;
                }
                else{
                    String thisname = cursor.getString(cursor.getColumnIndex("name"));
                    // Steps back to read the previous name and forward again, so the cursor ends
                    // on the row it started at. Names must be non-empty here: substring(0, 1)
                    // throws on an empty name, and a null name throws NullPointerException.
                    cursor.moveToPrevious();
                    String prevname = cursor.getString(cursor.getColumnIndex("name"));
                    cursor.moveToNext();
                    // Worked example: "anna" after "Adam" compares "A" with "A" and gets no
                    // header, while "Ben" after "Anna" gets one.
                    if (!thisname.toUpperCase().substring(0, 1).equals(prevname.toUpperCase().substring(0, 1))) {
                        showHeader = true;
                    }
                    else {
                        showHeader=false;
                    }
                }
                if (showHeader) {
                                String name = displayName.substring(0, 1);
                                char namechar=name.charAt(0);
                                // The first character is checked as it is, without upper-casing,
                                // so only 'A' to 'Z' give a letter header. "anna" at a section
                                // start gets "#" because 'a' lies above 'Z'.
                                if(namechar < 'A' || namechar>'Z'){
                                    sectionHeader = "#";
                                }
                                else  {
                                sectionHeader = name;
                                 }
                }
                else {
                    // A single space marks a row that continues the previous section;
                    // onBindViewHolder tests for exactly this value.
                    sectionHeader = " ";
                }

            }

        }
    }

    /**
     * The four sources loadCursor can query; All takes the final else branch, which calls
     * ContactsDatabase.ContactQueries.searchContacts.
     */
    private enum ContactType {
        All,
        SALAM,
        FAVORITE,
        BLOCKED
    }

}
