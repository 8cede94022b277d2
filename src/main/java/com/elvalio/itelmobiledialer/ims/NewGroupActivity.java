/*
 * The screen is wired up in onCreate: the toolbar, the name field, the picker fragment and the
 * create button, which leads to openNewGroup. The fragment keeps no selection of its own. It calls
 * addContact and removeContact here and reads the same list back through getSelectedContacts, so
 * selectedContacts is the only record of the picked members until the button turns it into a list
 * of numbers.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.interfaces.ContactSelectionCallback;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import java.util.ArrayList;

/**
 * Starts a group chat: the members are picked among the app's users with the embedded
 * ContactSelectionFragment (this screen is its selection callback) and the group's name is typed
 * above them. The button opens the new group's conversation, MessageActivity with GROUP_NAME and
 * SELECTED_NUMBERS, which creates the group; without a name or a member it is refused.
 */
public class NewGroupActivity extends BaseActivity implements ContactSelectionCallback {

    EditText groupNameInput;
    ContactSelectionFragment contactSelectionFragment;
    /**
     * The live list handed to the fragment; it is never copied, so what the fragment reads is
     * exactly what openNewGroup sends.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_group_layout);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.new_group));
        groupNameInput = (EditText) findViewById(R.id.etGroupName);

        contactSelectionFragment = ContactSelectionFragment.newInstance(ContactSelectionFragment.ContactType.APP);
        // The fragment is added under its own tag, so it can be found again with getFragmentTag.
        getSupportFragmentManager().beginTransaction().add(R.id.contactListHolder, contactSelectionFragment,
                ContactSelectionFragment.getFragmentTag()).commit();

        findViewById(R.id.btnCreateGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewGroup();
            }
        });
    }

    /**
     * Opens the conversation of the new group, named as typed, of the numbers picked.
     */
    void openNewGroup() {
        // Trimmed, so a name of only spaces counts as empty and is refused like no name at all.
        String groupName = groupNameInput.getText().toString().trim();
        if (groupName.length() == 0) {
            AppLog.show(getString(R.string.pleaseEnterName));
            return;
        }
        if (selectedContacts.isEmpty()) {
            AppLog.show(getString(R.string.group_choose_members));
            return;
        }
        // Only each contact's processedNumber is passed on; a contact added twice gives its number
        // twice, since addContact adds whatever it is given.
        ArrayList<String> numbers = new ArrayList<>();
        for (Contact contact : selectedContacts) {
            numbers.add(contact.processedNumber);
        }
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("GROUP_NAME", groupName);
        intent.putStringArrayListExtra("SELECTED_NUMBERS", numbers);
        startActivity(intent);
        // Finishing takes this form off the back stack, so going back from the conversation does
        // not return to it.
        finish();
    }

    @Override
    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void addContact(Contact contact) {
        selectedContacts.add(contact);
    }

    @Override
    public void removeContact(Contact contact) {
        // Removes the first entry equal to contact, as ArrayList.remove does; a contact not in the
        // list leaves it unchanged.
        selectedContacts.remove(contact);
    }
}
