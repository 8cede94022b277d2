/*
 * Queues outgoing file transfers and sends them one at a time on a worker thread. The constructor
 * starts QueueWorker. The worker waits on the queue's monitor until an entry exists, takes the
 * head entry, sends a file invite through SIPProvider and then polls until isSending turns false.
 * startFileSending creates one RtpFileSender per call id and runs it on a thread of its own. When
 * the transfer finishes or fails, its listener closes the sender, updates the file log, removes
 * the entry and calls processNextFile, which clears isSending and wakes the worker. fileQueue,
 * senderMap, isSending and activeCallId are shared between the worker and those callbacks.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public final class FileSenderQueue
{
    /**
     * Holds one RtpFileSender per call id while its transfer runs; the listener callbacks remove
     * it, and while an entry exists, a repeated startFileSending for that call id does nothing.
     */
    HashMap<String, RtpFileSender> senderMap;
    /**
     * removeFromFileQueue and the worker use this list under the FileSenderQueue monitor; the head
     * entry is the one being sent and stays in place until its transfer ends.
     */
    public final ArrayList<FileQueueEntry> fileQueue;
    public SIPProvider sipProvider;
    /**
     * Worker thread that sends the queued files one at a time
     */
    public QueueWorker senderThread;
    /**
     * True while the current file is being sent
     */
    volatile boolean isSending = false;
    /**
     * Keeps the worker thread alive
     */
    public volatile boolean running = false;
    /**
     * active call id
     */
    String activeCallId = "";
    public FileSenderQueue(SIPProvider sipProvider)
    {
        this.sipProvider = sipProvider;

        fileQueue = new ArrayList<>();
        senderMap = new HashMap<String, RtpFileSender>();

        // running is set before the thread starts, so the worker loop does not exit on its first
        // check.
        running = true;

        // The worker starts here, so the queue is live as soon as it is constructed.
        senderThread = new QueueWorker();
        senderThread.start();
    }

    /**
     * Removes the first entry whose callId matches, or does nothing if there is none. It is
     * synchronized so it cannot interleave with the worker reading the head.
     */
    final synchronized void removeFromFileQueue(String callId)
    {
        Log.i("FileSenderQueue", "removeFromFileQueue: " + callId);
        FileQueueEntry foundEntry = null;
        for (FileQueueEntry entry : fileQueue)
        {
            if (entry.callId.equals(callId))
            {
                foundEntry = entry;
                break;
            }
        }

        // The removal happens after the loop because removing while iterating with for-each would
        // throw ConcurrentModificationException.
        if(foundEntry != null)
        {
            fileQueue.remove(foundEntry);
        }
    }

    public final String getActiveCallId()
    {
        Log.i("FileSenderQueue", "activeCallID : " + activeCallId);
        return activeCallId;
    }

    /**
     * Clears the sending state and notifies the monitor so the worker, blocked in wait(1000),
     * wakes early, sees isSending false and goes back for the new head; without the notify it
     * would still notice within a second.
     */
    public final void processNextFile()
    {
        Log.i("FileSenderQueue", "processNextFile : " );
        isSending = false;
        activeCallId = "";
        synchronized(FileSenderQueue.this)
        {
            FileSenderQueue.this.notify();
        }
    }

    public final void startFileSending(int rtpPort, InetSocketAddress receiverSocketAddress,
                                       final String filePath, final String number, final String callId)
    {
        try
        {
            Log.i("FileSenderQueue", "startFileSending : "  + "callID: " + callId + " path: " + filePath);
            // A sender is created only when the receiver address is known and no sender is
            // registered for this call id; otherwise the method returns without touching the log.
            if( receiverSocketAddress != null && senderMap.get(callId) == null )
            {
                senderMap.put(callId, new RtpFileSender(filePath, rtpPort, receiverSocketAddress, new RtpFileSender.Listener()
                {
                    @Override
                    public final void onFileSent()
                    {
                        Log.i("FileSenderQueue", "onFileSent : "  + "callID: " + callId);

                        try
                        {
                            // The sender is closed and unregistered before the queue entry goes.
                            // removeFromFileQueue must run before processNextFile clears isSending,
                            // or the worker would pick up the same head entry again.
                            RtpFileSender sender = senderMap.get(callId);
                            if(sender != null) {
                                sender.close();
                                senderMap.remove(callId);
                            }

                            // Status 200 marks the log entry as completed.
                            DataHelper.getInstance(sipProvider.dialerService).updateFileLog(number, callId, 200, sipProvider.dialerService.getString(R.string.file_sending_completed));
                            removeFromFileQueue(callId);
                            processNextFile();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public final void onFileSendingFailed()
                    {
                        Log.e("FileSenderQueue", "onFileSendingFailed : " + "callID: " + callId);
                        try
                        {
                            RtpFileSender sender = senderMap.get(callId);
                            if(sender != null) {
                                sender.close();
                                senderMap.remove(callId);
                                // The failure path also ends the file call, but only when the
                                // sender was still registered.
                                sipProvider.endFileCall(callId);
                            }

                            DataHelper.getInstance(sipProvider.dialerService).updateFileLog(number, callId, 404, sipProvider.dialerService.getString(R.string.sorry_file_sending_failed));
                            removeFromFileQueue(callId);
                            processNextFile();
                            sipProvider.dialerService.noOpStop();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));

                // The sender just stored is read back and its sending task is started on a
                // separate thread, so this method returns at once; the log is then set to status
                // 100.
                RtpFileSender sender = senderMap.get(callId);
                new Thread(sender.newSendingTask()).start();
                DataHelper.getInstance(sipProvider.dialerService).updateFileLog(number, callId, 100, sipProvider.dialerService.getString(R.string.file_sending_started));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception while setting up the sender is reported as a failed transfer, so the
            // queue still moves on.
            failSendingWithReason(number, e.toString(), callId);
        }
    }

    /**
     * The reason is only logged; the file log receives the same 404 status as the failure
     * callback. The entry is removed before processNextFile, so the worker moves on to the next
     * head instead of resending this one.
     */
    public final void failSendingWithReason(String number, String reason, String callId)
    {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : " + "callID: " + callId + " reason: " + reason);
        removeFromFileQueue(callId);
        DataHelper.getInstance(sipProvider.dialerService).updateFileLog(number, callId, 404, sipProvider.dialerService.getString(R.string.sorry_file_sending_failed));
        sipProvider.dialerService.noOpStop();
        processNextFile();
    }

    public final class QueueWorker extends Thread
    {
        @Override
        public final void run()
        {
            while (running)
            {
                FileQueueEntry entry = null;
                synchronized (FileSenderQueue.this) {

                    // The wait is timed at five seconds, so running is checked again even when
                    // nobody notifies; exceptions from wait are printed and the loop continues.
                    while (fileQueue.size() == 0 && running)
                    {
                        try
                        {
                            FileSenderQueue.this.wait(5000L);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The entry is read under the lock. It stays at the head until its transfer
                    // ends.
                    if (fileQueue.size() > 0)
                        entry = fileQueue.get(0);
                }
                // running is checked after leaving the lock, so a shutdown during the wait exits
                // without sending anything.
                if (!running)
                    break;
                if (entry != null)
                {
                    // isSending is set before the invite goes out, so a callback that finishes
                    // quickly and clears it cannot be overwritten afterwards and leave the worker
                    // waiting forever.
                    isSending = true;
                    activeCallId = entry.callId;

                    final IpAddress ipAddr = new IpAddress(entry.filePath);

                    // The invite carries the entry's number, an IpAddress built from
                    // entry.filePath, and the call id that the later callbacks use to find this
                    // entry.
                    sipProvider.sendFileInvite(new ByteArray(entry.number), ipAddr, entry.callId);
                    Log.i("FileSenderQueue", "Sending invite message to: " + entry.number + " " +entry.filePath + " " + entry.callId);

                    // wait until the current file is sent or has failed
                    while (isSending && running)
                    {
                        // Each timed wait lets processNextFile's notify end the wait early, while
                        // isSending and running are checked again at least once a second.
                        synchronized (FileSenderQueue.this)
                        {
                            try
                            {
                                FileSenderQueue.this.wait(1000L);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
