/*
 * Dialog confirm handler that clears the entire stored call log through XDatabaseManager's
 * CallLogStore and then dismisses the dialog, whichever button index it receives.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

final class ClearLogConfirmListener implements DialogInterface.OnClickListener
{
    final CallLogFragment fragment;

    ClearLogConfirmListener(CallLogFragment callLogFragment)
    {
        fragment = callLogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        XDatabaseManager.CallLogs.CallLogStore.clearCallLog();
        dialogInterface.dismiss();
    }
}
