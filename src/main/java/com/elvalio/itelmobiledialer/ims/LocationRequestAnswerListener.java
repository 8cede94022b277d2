/*
 * Answers a location request shown in a message row after the user agrees in a dialog. It first
 * checks location permissions. If some are missing, it parks itself on the fragment and asks for
 * them; otherwise answer runs at once. answer notes the number in location_request_table, and only
 * a successful write leads to the request being sent; any failure shows a toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.LocationRequestUtil;
import com.elvalio.itelmobiledialer.xdatabase.LocationRequestDatabase;

/**
 * Dialog button listener bound to one media row of MessageFragment.
 */
final class LocationRequestAnswerListener
        implements DialogInterface.OnClickListener
{
    /**
     * The holder gives access to the row's message and, through its adapter, the owning fragment.
     */
    LocationRequestAnswerListener(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    public final void onClick(DialogInterface dialog, int i)
    {
        MessageFragment fragment = holder.adapter.fragment;
        // An empty array means every location permission is already granted.
        String[] missing = PermissionHelper.getMissingLocationPermissions(fragment.getActivity());
        if(missing.length > 0)
        {
            // Answered from MessageFragment.onRequestPermissionsResult once it is granted.
            fragment.locationAnswer = this;
            // The fragment keeps only this one pending listener, so a second request before the
            // result replaces it.
            fragment.requestPermissions(missing, MessageFragment.LOCATION_PERMISSION_REQUEST);
        } else
        {
            answer();
        }
        // The dialog closes on success, failure and exception alike.
        dialog.dismiss();
    }

    /** Answers the request with this phone's location, once a row notes it in location_request_table. */
    final void answer()
    {
        holder.message.body.replace("askLocation:{{{", "").replace("}}}", "").split("||");
        try
        {
            // MessageFragment.currentNumber is read when answer runs. If answer runs after a
            // permission prompt, that is the number current then.
            String number = MessageFragment.currentNumber;
            // One timestamp is taken, so the stored time is the moment just before the insert.
            long now = System.currentTimeMillis();
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("number", number);
            // location_request_expire_time is set to the current time in milliseconds.
            contentvalues.put("location_request_expire_time", Long.valueOf(now));
            // A clashing row is replaced. The request is sent only when insert returns a row id
            // other than -1.
            if(LocationRequestDatabase.writeDatabase.insertWithOnConflict("location_request_table", null, contentvalues, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
            {
                // Uses the same static number that was just stored in the row.
                LocationRequestUtil.sendLocationRequest(holder.adapter.fragment.getActivity(), MessageFragment.currentNumber);
            } else
            {
                AppLog.show(holder.adapter.fragment.getString(R.string.somethingWentWrong));
            }
        }
        catch(Exception exception)
        {
            AppLog.show(holder.adapter.fragment.getString(R.string.somethingWentWrong));
            exception.printStackTrace();
        }
    }

    /**
     * Final and set only in the constructor, so a listener always answers for the row it was
     * created with.
     */
    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
