package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * A chat group's details: its name as the title and its members' numbers, from the group table
 * (extra "GROUP_ID").
 */
public class GroupDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_details_layout);

        String groupId = getIntent().getStringExtra("GROUP_ID");
        DataHelper dataHelper = DataHelper.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(dataHelper.getGroupName(groupId));

        // An unknown group has no members.
        String[] members = dataHelper.getGroupMembers(groupId);
        ((ListView) findViewById(R.id.lvGroupMembers)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, members == null ? new String[0] : members));
    }
}
