/*
 * Dialog button handler that resets the call-log fragment's selection and then dismisses the
 * dialog, whichever button index it receives.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class CancelSelectionListener implements DialogInterface.OnClickListener
{
    final CallLogFragment fragment;

    CancelSelectionListener(CallLogFragment callLogFragment)
    {
        fragment = callLogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        fragment.resetSelection();
        dialogInterface.dismiss();
    }
}
