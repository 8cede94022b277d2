/*
 * Click handler that opens CallLogDetailActivity for one call-log record. It packs the name,
 * number, lookup key, time, type, photo path and, for some video calls, a video flag into the
 * launching intent.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvalio.itelmobiledialer.model.CallRecord;

final class OpenCallDetailListener implements View.OnClickListener
{
    final CallLogFragment.CallLogListAdapter.CallLogItemHolder holder;
    final CallRecord record;
    final String photoPath;

    OpenCallDetailListener(CallLogFragment.CallLogListAdapter.CallLogItemHolder callLogItemHolder, CallRecord callRecord, String path)
    {
        holder = callLogItemHolder;
        record = callRecord;
        photoPath = path;
    }

    @Override
    public final void onClick(View view)
    {
        Intent detailIntent = new Intent(holder.adapter.fragment.getActivity(), CallLogDetailActivity.class);
        Bundle dataBundle = new Bundle();
        // With no display name the phone number is used as the shown name, so CONTACT_NAME is put
        // in either case.
        if (record.displayName != null)
        {
            dataBundle.putString("CONTACT_NAME", record.displayName);
        }
        else
        {
            dataBundle.putString("CONTACT_NAME", record.phoneNumber);
        }
        dataBundle.putString("KEY_NUMBER", record.phoneNumber);
        detailIntent.putExtra("CONTACT_IMAGE_PATH", photoPath);
        detailIntent.putExtra("KEY_LOOKUP_KEY", record.lookupKey);
        detailIntent.putExtra("CALL_TIME", record.date);
        detailIntent.putExtra("CALL_TYPE", record.type);
        // IS_VIDEO_CALL is added only when callType is 0 and videoCall is true; otherwise the
        // extra is absent and the reader gets its default.
        if (record.callType == 0 && record.videoCall)
        {
            detailIntent.putExtra("IS_VIDEO_CALL", record.videoCall);
        }
        // The bundle holding CONTACT_NAME and KEY_NUMBER is merged in alongside the extras put
        // directly on the intent.
        detailIntent.putExtras(dataBundle);
        // The activity is started from the fragment, reached through the holder's adapter.
        holder.adapter.fragment.startActivity(detailIntent);
    }
}
