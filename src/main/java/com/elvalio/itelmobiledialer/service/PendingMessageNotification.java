/*
 * Stores an incoming pending message in the message log and shows a notification for it, unless
 * the same number was the last one handled. The entry it builds uses the title (or the app name)
 * as the sender and the number as the content. The notification flag is cleared when that
 * conversation is already on screen. It then fills the shared messageNotifier and posts it to the
 * service handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.text.TextUtils;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;

import java.text.SimpleDateFormat;

public final class PendingMessageNotification implements Runnable
{
    final String number;
    final String title;
    final DialerService dialerService;

    public PendingMessageNotification(DialerService service, String number, String title)
    {
    	dialerService = service;
        this.number = number;
        this.title = title;
    }

    public final void run() {
        // the same value is only stored and notified once in a row
        if(!dialerService.pendingAction.equals(number)) {
            dialerService.pendingAction = number;
            FileQueueEntry entry = new FileQueueEntry();
            // The number goes in content, and the title (or the app name when the title is
            // empty) goes in number.
            entry.content = number;
            if(TextUtils.isEmpty(title))
                entry.number = dialerService.getString(R.string.app_name);
            else
                entry.number = title;
            entry.deliveryStatus = 3210;
            entry.timestamp = System.currentTimeMillis();
            entry.messageType = 1;
            entry.groupId = "";
            // && binds tighter than ||. The flag is 0 when the one-to-one view is open on this
            // sender, or when the group view is open with an empty current group id, since groupId
            // is "" here.
            if(MessageFragment.isVisible && entry.groupId.length() == 0 && entry.number.equalsIgnoreCase(MessageFragment.currentNumber) || MessageFragmentGroup.isVisible && entry.groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId))
                entry.notification = 0;
            else
                entry.notification = 1;
            // The integer hash of the sender text is joined to the user number. For example, hash
            // -12345 with user "100" gives "-12345100".
            entry.callId = entry.number.hashCode() + DialerService.getUserNumber();
            entry.groupId = "";
            DataHelper.getInstance(DialerService.instance).createMessageLog(entry);
            // HH:mm gives 24-hour time, such as "14:05".
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            String time = dateFormat.format(Long.valueOf(entry.timestamp));
            // messageNotifier is one shared object, so these fields replace any that an earlier,
            // not yet run post had set.
            DialerService.MessageNotifier.setFields(dialerService.messageNotifier, entry.number, entry.content, entry.groupId, time);
            dialerService.serviceHandler.post(dialerService.messageNotifier);
        }
    }
}
