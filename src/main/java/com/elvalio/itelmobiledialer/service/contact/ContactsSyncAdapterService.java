/*
 * Mirrors the app's subscriber numbers into the system contacts as an account sync adapter. onBind
 * creates one static SyncAdapter and returns its binder. Each sync reads the subscriber numbers
 * from DataHelper and looks for a raw contact in the syncing account whose SYNC1 column holds that
 * number. Only when none is found does it insert a raw contact and its data rows in one batch. Raw
 * contacts that already exist are left unchanged, and nothing is deleted.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactsSyncAdapterService extends Service
{
	/**
	 * Created on the first bind and reused by later binds, so every sync runs through the same
	 * adapter instance.
	 */
	private static SyncAdapter adapter = null;
	private static ContentResolver contentResolver = null;
	
    public ContactsSyncAdapterService()
    {
        super();
        Log.i("SyncAdapterService", "ContactsSyncAdapterService constructor");
    }
    
    public final class SyncAdapter extends AbstractThreadedSyncAdapter
    {
        private Context context;

        public SyncAdapter(Context context)
        {
            // With autoInitialize true, the framework handles sync requests flagged as
            // initialization by marking the account syncable itself, so those requests do not need
            // handling in onPerformSync.
            super(context, true /*autoInitialize*/);
            Log.i("SyncAdapterService", "Sync adapter created");
            this.context = context;
        }

        @Override
        public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
        {
        	Log.i("SyncAdapterService", "Sync adapter called");
        	Log.i("SyncAdapterService", "ContatsSyncAdapterSerice performSync");
        	String accountName = account.name;
        	String accountType = account.type;
        	DataHelper dataHelper = DataHelper.getInstance(ContactsSyncAdapterService.this);
        	// The number list drives the whole sync; an empty list makes the sync do nothing.
        	List<String> contacts = dataHelper.getSubscriberNumbers();
        	
        	ContentProviderOperation.Builder builder;

        	for(String phoneNumber: contacts) 
        	{
        		// The name is looked up before the existence check, so it is fetched for every
        		// number even when no insert follows.
        		String fullName = ContactUtil.getContactName(context, phoneNumber);

        		// The match needs the same account name, the same account type and SYNC1 equal to
        		// the exact string DataHelper returned, so the same number under another account
        		// does not count.
        		Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
        				new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.CONTACT_ID, RawContacts.SYNC1},
        				RawContacts.ACCOUNT_NAME + "= ? and " + RawContacts.ACCOUNT_TYPE + "= ? and " + RawContacts.SYNC1 + "= ?", new String[]{accountName,accountType,phoneNumber}, null);
        		
        		int contactId = -1;
        		if (cursor != null && cursor.moveToFirst())
        		{	      
        			// Only whether a row exists matters here; any row replaces the -1 marker, and
        			// the loop leaves the CONTACT_ID of the last row.
        			do
        			{
        				contactId = cursor.getInt(cursor.getColumnIndex(RawContacts.CONTACT_ID));
        			}
        			while(cursor.moveToNext());
        		}

        		// Closed right after reading, so the cursor is not held open across the batch
        		// insert.
        		if(cursor != null)
        		{
        			cursor.close();
        		}
        		
        		// Only numbers that have no raw contact in this account yet get one
        		if(contactId == -1)
        		{
        			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        			// The raw contact insert must stay at index 0 of the list, because every later
        			// operation takes its RAW_CONTACT_ID from the result at index 0 through a back
        			// reference.
        			builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        			builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
        			builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
        			builder.withValue(RawContacts.SYNC1, phoneNumber);
        			
        			operationList.add(builder.build());
        			
        			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
        			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        			builder.withValue(StructuredName.DISPLAY_NAME, fullName);
        			operationList.add(builder.build());
        			
        			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
        			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        			// The phone row gets a plus prefix, so 12345 becomes +12345, while SYNC1 keeps
        			// the bare form that the lookup above compares against.
        			builder.withValue(Phone.NUMBER, "+"+phoneNumber);
        			builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
        			operationList.add(builder.build());
        			
        			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        			// Both custom rows put the bare number in DATA1, a label in DATA2 and a
        			// summary in DATA3; for number 12345 the summary here is "Free Call (12345)".
        			builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.airtel.airteltalk.mimetype_call");
        			builder.withValue(ContactsContract.Data.DATA1, phoneNumber);
        			builder.withValue(ContactsContract.Data.DATA2, "Free Call");
        			String frCallUserId = "Free Call ("+phoneNumber+")";
        			builder.withValue(ContactsContract.Data.DATA3, frCallUserId);
        			operationList.add(builder.build());
        			
        			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        			builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.airtel.airteltalk.mimetype_im");
        			builder.withValue(ContactsContract.Data.DATA1, phoneNumber);
        			String itelIMStr = "iTel IM";
        			builder.withValue(ContactsContract.Data.DATA2, itelIMStr);
        			String imNumber = "IM ("+phoneNumber+")";
        			builder.withValue(ContactsContract.Data.DATA3, imNumber);
        			operationList.add(builder.build());
        			
        			try
        			{
        				// All five inserts go to the contacts authority in one applyBatch call. On
        				// an exception the stack trace is printed and the loop goes on to the next
        				// number, which is tried again on a later sync if the lookup still finds
        				// no raw contact.
        				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);	                
        			}
        			catch (Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
        	}
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
    	Log.i("SyncAdapterService", "ContatsSyncAdapterSerice onBind function");
    	Log.i("SyncAdapterService", "ContatsSyncAdapterSerice getSyncAdapter");
    	// Created lazily. Later binds, from any service instance, get the binder of this first
    	// adapter, which keeps the context it was created with.
    	if (adapter == null)
    	{
    		adapter = new SyncAdapter(this);
    	}
    	return adapter.getSyncAdapterBinder();
    }
}
