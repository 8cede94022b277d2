/*
 * Cancel handler that resets the call-log fragment's selection when a dialog is cancelled rather
 * than closed by one of its buttons.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class SelectionDismissListener implements DialogInterface.OnCancelListener
{
    final CallLogFragment fragment;

    SelectionDismissListener(CallLogFragment callLogFragment)
    {
        fragment = callLogFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        fragment.resetSelection();
    }
}
