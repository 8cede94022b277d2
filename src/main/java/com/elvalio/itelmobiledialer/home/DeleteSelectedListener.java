/*
 * Dialog confirm handler that deletes the call logs for each id in the fragment's selectedNumbers,
 * then resets the selection and dismisses the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

final class DeleteSelectedListener implements DialogInterface.OnClickListener
{
    final CallLogFragment fragment;

    DeleteSelectedListener(CallLogFragment callLogFragment)
    {
        fragment = callLogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        for (String numberId : fragment.selectedNumbers)
        {
            DataHelper.getInstance(fragment.getActivity()).deleteCallLogs(numberId);
        }

        // The reset comes after the loop, so every selected id is processed before the selection
        // changes.
        fragment.resetSelection();
        dialogInterface.dismiss();
    }
}
