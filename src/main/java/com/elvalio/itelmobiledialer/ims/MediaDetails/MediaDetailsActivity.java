/*
 * Shows a contact's or group's shared items in three swipeable tabs (media, documents, links)
 * under a toolbar titled with the contact's name. onCreate reads the contact number, name and
 * group flag from the intent extras, builds one fragment per tab, gives each the same number and
 * flag, and adds them in order to a pager adapter that the TabLayout mirrors. The header's search
 * field and button switch between a fixed disabled label and an empty editable field.
 * updateSearchUi and onClick share the searchMode flag to decide which of the two is shown.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MediaDetailsActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    /**
     * Static and filled in onCreate before the adapter exists; getPageTitle indexes it by
     * position, so its order must match the order fragments are added, one entry per fragment.
     */
    private static String[] tabTitles;
    String selectedTabTitle;
    MediaFragment mediaFragment;
    DocumentFragment documentFragment;
    LinksFragment linksFragment;
    boolean isGroup;
    ImageView backButton, searchButton;
    TextView headerText;
    EditText searchEditText;
    /**
     * True while the header field is editable for searching; the search button sets it, and the
     * back button or selecting tab 0 clears it.
     */
    boolean searchMode=false;
    ArrayList <Object> items=new ArrayList<>();
    private TabLayout tabLayout;

    private ViewPager viewPager;
    private String contactNumber,contactName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail_activity);
        tabTitles=new String[3];
        tabTitles[0]=getString(R.string.MEDIA);
        tabTitles[1]=getString(R.string.DOCUMENTS);
        tabTitles[2]=getString(R.string.LINKS);
        // The intent must carry extras, since getExtras() returns null without them and the call
        // on it would throw.
        contactNumber = getIntent().getExtras().getString("CONTACT_NUMBER");
        contactName=getIntent().getExtras().getString("CONTACT_NAME");
        // Defaults to false when the extra is absent.
        isGroup = getIntent().getExtras().getBoolean("is_group", false);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        backButton=(ImageView)findViewById(R.id.backButton);
        searchButton=(ImageView)findViewById(R.id.searchButton);
        searchButton.setVisibility(View.GONE);
        searchEditText=(EditText)findViewById(R.id.searchSpace);
        headerText=(TextView)findViewById(R.id.headerText);

        MediaPagerAdapter adapter = new MediaPagerAdapter(getSupportFragmentManager());
        mediaFragment = new MediaFragment();
        mediaFragment.title = getString(R.string.Media);
        Log.e("fragment name", mediaFragment.title);
        mediaFragment.group = isGroup;
        mediaFragment.contactNumber = contactNumber;
        Log.e("fragment param", mediaFragment.contactNumber);
        // The order of the addFragment calls fixes tab positions: media at 0, documents at 1,
        // links at 2.
        adapter.addFragment(mediaFragment);

        documentFragment = new DocumentFragment();
        documentFragment.title = getString(R.string.Document);
        Log.e("fragment name", documentFragment.title);
        documentFragment.group = isGroup;
        documentFragment.contactNumber = contactNumber;
        Log.e("fragment param", documentFragment.contactNumber);
        adapter.addFragment(documentFragment);

        linksFragment = new LinksFragment();
        linksFragment.title = getString(R.string.links_uppercase);
        Log.e("fragment name", linksFragment.title);
        linksFragment.group = isGroup;
        linksFragment.contactNumber = contactNumber;
        Log.e("fragment param", linksFragment.contactNumber);
        adapter.addFragment(linksFragment);

        viewPager.setAdapter(adapter);
        // Tabs are created from the adapter's getCount and getPageTitle, so their labels come from
        // tabTitles and not from the fragments' title fields.
        tabLayout.setupWithViewPager(viewPager);
        // From here on, each tab change moves the pager and refreshes the search header through
        // onTabSelected.
        tabLayout.addOnTabSelectedListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // the contact name may carry extra data after the separator; show only the part before it
        if (null != contactName && contactName.contains("_:::*:::_")) {
            // split takes a regex, so the asterisk is escaped; for example "Ann_:::*:::_x" splits
            // into ["Ann", "x"] and "Ann" is kept.
            String[] nameParts = contactName.split("_:::\\*:::_");
            contactName = nameParts[0];
        }
       headerText.setText(contactName);
        // Runs after the tabs exist, so the selected position is 0 and the field starts as the
        // disabled label.
        updateSearchUi();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(contactName);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity; false is returned for every item, including
        // this one.
        if(item.getItemId() == android.R.id.home)
            finish();
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    private void updateSearchUi(){
        // Tab 0 always forces search off, with an invisible button and a disabled label in white
        // on the light primary color. Other tabs keep the current searchMode: off shows the label,
        // on clears the field and enables it. The button is GONE in both of those cases.
        if(tabLayout.getSelectedTabPosition()==0){
            searchMode=false;
            searchButton.setVisibility(View.INVISIBLE);
            searchEditText.setText(getString(R.string.media));
            searchEditText.setEnabled(false);
            searchEditText.setTextColor(getResources().getColor(R.color.white));
            searchEditText.setBackgroundColor(getResources().getColor(R.color.color_primary_light));
        }
        else{
            if(searchMode==false){
                searchButton.setVisibility(View.GONE);
                searchEditText.setText(getString(R.string.media));
            }
            else{
                searchButton.setVisibility(View.GONE);
                searchEditText.setText("");
                searchEditText.setEnabled(true);
            }
        }

    }
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager on the tapped tab, then refreshes the header for the new position.
        viewPager.setCurrentItem(tab.getPosition());
        updateSearchUi();

    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
        selectedTabTitle = tab.getText().toString();
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backButton:
                // In search mode, back restores the disabled label and shows the search button
                // again instead of closing. Outside search mode it finishes the activity.
                if(searchMode==true){
                    searchEditText.setText(getString(R.string.media));
                    searchEditText.setTextColor(getResources().getColor(R.color.white));
                    searchEditText.setEnabled(false);
                    searchEditText.setBackgroundColor(getResources().getColor(R.color.color_primary_light));
                    searchEditText.setVisibility(View.VISIBLE);

                    searchMode=false;
                    searchButton.setVisibility(View.VISIBLE);
                }
                else{
                    finish();
                }
                break;
            case R.id.searchButton:
                // Enters search mode by emptying and enabling the field and hiding the button
                // while searching.
                searchEditText.setText("");
                searchMode=true;
                searchEditText.setEnabled(true);
                searchButton.setVisibility(View.INVISIBLE);

                break;
            default:
                break;
        }

    }

    /**
     * Holds fragments in insertion order and returns the same instance for a position each time.
     * Its count is the number added. Titles are read from the outer static tabTitles, so the
     * adapter relies on onCreate having filled that array.
     */
    public static final class MediaPagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> fragments =new ArrayList<>();

        public MediaPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public final void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public final Fragment getItem(int position) {
            // A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the
            // list.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
