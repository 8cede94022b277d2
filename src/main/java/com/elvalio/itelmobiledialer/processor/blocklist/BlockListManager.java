/*
 * Exchanges block, unblock and block-list messages with a server over UDP through sipProvider, and
 * mirrors the results in the local block table. Requests arrive as local broadcasts. Block and
 * unblock exchanges run one at a time on a single-thread executor, while each list fetch gets its
 * own thread. Every exchange first sends a frame carrying only the user number. The server answers
 * with a password nonce, and the matching on...Response method then sends the full frame with the
 * nonce, a digest and the payload. Retry and watcher threads resend while no answer has arrived,
 * and the response handlers end them by interrupting them, so the state objects and thread fields
 * must be set before the first send.
 */
package com.elvalio.itelmobiledialer.processor.blocklist;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XReloader;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager.Blocks.BlockListNotifier;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every frame built here starts with a two-byte type and a two-byte big-endian total length.
 * Components follow, each a two-byte type, a two-byte length and the data, and the on...Response
 * methods parse replies in the same layout.
 */
public final class BlockListManager {
    /**
     * Must be assigned before any exchange starts, because every send reads its serverAddress and
     * calls its sendPacket without a null check.
     */
    public SIPProvider sipProvider;
    /**
     * MissingListWatcher casts this to DialerService, so it has to be that service when a list
     * fetch runs.
     */
    public Context context;

    /**
     * State of the block exchange in progress, replaced by each BlockContactRequest.
     * onBlockResponse writes its status and BlockRetryTask keeps resending only while that status
     * is -1.
     */
    BlockContactState blockContactState;
    /**
     * Runs blockRetryTask. onBlockResponse interrupts it to end the retries, which also lets the
     * join in BlockContactRequest return.
     */
    Thread blockThread;
    BlockRetryTask blockRetryTask;

    /**
     * Runs the block and unblock exchanges one after another: each keeps its state in
     * blockContactState / unblockContactState until its answer or its last retry, so a second one
     * waits for it (several numbers can be blocked at once from the block list).
     */
    final ExecutorService exchanges = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Each action runs off the thread that delivers the broadcast, so socket sends never run
     * there.
     */
    public BroadcastReceiver contactActionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("CONTACT_BLOCK_ACTION".equals(action)) {
                String number = intent.getStringExtra("BLOCK_CONTACT_NUMBER_EXTRA");
                exchanges.execute(new BlockListManager.BlockContactRequest(number));

            } else if ("CONTACT_UNBLOCK_ACTION".equals(action)) {
                String number = intent.getStringExtra("UNBLOCK_CONTACT_NUMBER_EXTRA");
                exchanges.execute(new BlockListManager.UnblockContactRequest(number));

            } else if ("GET_BLOCK_CONTACT_LIST_ACTION".equals(action)) {
                // List fetches bypass the executor and start a new thread each time, so a fetch
                // can overlap a block or unblock exchange.
                new Thread(new BlockListManager.BlockListRequest()).start();
            }
        }
    };
    /**
     * State of the latest list fetch, replaced by each BlockListRequest. onBlockListResponse fills
     * it and MissingListWatcher reads it: nonce, highest sequence seen, sequences received,
     * expected total, collected numbers and whether a data packet has arrived.
     */
    SyncState listState;

    /**
     * Interrupted by onBlockListResponse for each new sequence number, which resets the watcher's
     * round counter.
     */
    Thread missingListThread;
    MissingListWatcher missingListWatcher;

    Thread unblockThread;
    /**
     * Unblock counterpart of blockContactState, written by onUnblockResponse and polled by
     * UnblockRetryTask.
     */
    UnblockContactState unblockContactState;
    UnblockRetryTask unblockRetryTask;

    /**
     * Only stores the context. sipProvider is set separately, and contactActionReceiver receives
     * nothing until the caller registers it.
     */
    public BlockListManager(Context context) {
        this.context = context;
    }

    /**
     * Writes the opening frame of a block exchange: type 37 and a single user-name component. The
     * number to block goes only into the full frame, after the nonce arrives. For a 5-byte user
     * number the frame is 8 + 5 = 13 bytes, so bytes 2 and 3 become 0x00 and 0x0D. Callers pass
     * 1000-byte buffers.
     */
    public static int writeBlockHeader(byte body[]) {
        int i = 0;
        byte[] auth = DialerService.getUserNumber().getBytes();

        body[0] = 0x00;
        body[1] = 37;       // block contact request
        body[4] = 0x00;
        body[5] = 0x01;     // component 1: user name
        body[6] = 0x00;
        // Component lengths go in the low byte with the high byte fixed at zero, so each field has
        // to fit in 255 bytes.
        body[7] = (byte) auth.length;

        i = 8;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        int bodyLength = i;
        // The total length includes the four header bytes and is written last, because it is known
        // only after the components are laid down.
        body[2] = (byte) ((bodyLength >> 8) & 0xFF);        //  length
        body[3] = (byte) (bodyLength & 0xFF);
        return bodyLength;
    }

    /**
     * Builds the second block frame, sent once the server's nonce is known. It carries the user
     * name (1), the nonce echoed back (5), the digest (2) and the number to block (32). With a
     * 5-byte user, an 8-byte nonce, a 20-byte digest and a 10-byte number, the length is 4 + 9 +
     * 12 + 24 + 14 = 63.
     */
    private static int buildBlockContactPacket(byte body[], String pwdNonce, String number) {
        int i = 0;

        byte[] auth = DialerService.getUserNumber().getBytes();
        body[0] = 0x00;
        body[1] = 37;       // block contact request

        body[4] = 0x00;
        body[5] = 0x01;     // component 1: user name
        body[6] = 0x00;
        body[7] = (byte) auth.length;

        i = 8;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 5;      // password nonce

        auth = pwdNonce.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;

        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 2;      // digest of nonce, user name and password

        ByteArray encodedUsername = new ByteArray(100);
        ByteArray usernamePwdNonce = new ByteArray(100);
        // The digest input is the nonce, then the user number, then the password, concatenated in
        // that order before ByteArrayUtil.encode. Changing the order changes the bytes sent.
        usernamePwdNonce.append(pwdNonce).append(DialerService.getUserNumber()).append(DialerService.getPassword());
        ByteArrayUtil.encode(encodedUsername, usernamePwdNonce);

        auth = encodedUsername.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;

        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 32;     // contact number

        auth = number.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        int bodyLength = i;
        body[2] = (byte) ((bodyLength >> 8) & 0xFF);        //  length
        body[3] = (byte) (bodyLength & 0xFF);

        return bodyLength;
    }

    /**
     * Parses a block reply and moves the exchange on. A reply with a nonce and no status gets the
     * full request. Status 1 without a nonce stores the number and ends the retries, and status 0
     * without a nonce ends them with no change. Any other reply that has a status component only
     * records that status, which still stops BlockRetryTask at its next wake because the status is
     * no longer -1.
     */
    public final void onBlockResponse(byte[] body) {
        int i;
        if (body == null || body.length < 4) {
            return;
        }
        // The header length is clamped to the array size, so a frame claiming more bytes than
        // arrived is parsed only as far as they go. A header of 300 on a 120-byte array parses 120
        // bytes.
        int bodyLength = Math.min(((body[2] & 0xFF) << 8) | (body[3] & 0xFF), body.length);

        i = 4;
        String pwdNonce = null;
        int blockStatus = -1;
        // Each component needs its four-byte type and length header to fit. A component whose data
        // runs past the end stops the parse, dropping it and anything after it.
        while (i + 4 <= bodyLength) {
            int compType = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            int compLength = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            if (compLength > bodyLength - i) {
                break;
            }
            // A zero-length nonce falls through to the skip branch, so pwdNonce stays null.
            if (compType == 5 && compLength > 0) {
                ByteArray compData = new ByteArray(body, i, compLength);
                i += compLength;
                Log.v("SignupManager", "PASSWORD_NONCE: " + compData.toString());
                pwdNonce = compData.toString();

            } else if (compType == 3 && compLength >= 2) {
                blockStatus = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);

                // Written as soon as it is parsed, before the branches below, so BlockRetryTask
                // sees it even when no branch acts on it.
                blockContactState.status = blockStatus;

                Log.v("SignupManager", "Block STATUS: " + blockStatus);
            } else {
                i += compLength;
            }
        }

        if (pwdNonce != null && blockStatus == -1) {
            byte message[] = new byte[1000];
            // The number comes from the state stored by BlockContactRequest, not from the reply.
            int length = buildBlockContactPacket(message, pwdNonce, blockContactState.number);
            DatagramPacket blockContactRequestPacket = new DatagramPacket(message, length);
            blockContactRequestPacket.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(blockContactRequestPacket);
        } else if (pwdNonce == null && blockStatus == 1) {
            // Inserts only if the number is not already in the table, but the retry thread is
            // interrupted either way.
            if (!BlockDatabase.isBlocked(blockContactState.number)) {
                String number = blockContactState.number;
                try {
                    ContentValues values = new ContentValues();
                    values.put("number", number);
                    // Reloads and change notifications fire only when insert returns a positive
                    // value.
                    if (BlockDatabase.writeDatabase.insert("block", null, values) > 0L) {
                        XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Ending BlockRetryTask lets BlockContactRequest's join return, which frees the
            // executor for the next exchange.
            blockThread.interrupt();
        } else if (pwdNonce == null && blockStatus == 0) {
            blockThread.interrupt();
        }
    }

    /**
     * Same as writeBlockHeader but with type 43. UnblockRetryTask resends this frame, so each
     * retry restarts the handshake from the nonce step.
     */
    public static int writeUnblockHeader(byte body[]) {
        int i = 0;
        byte[] auth = DialerService.getUserNumber().getBytes();

        body[0] = 0x00;
        body[1] = 43;       // unblock contact request
        body[4] = 0x00;
        body[5] = 0x01;     // component 1: user name
        body[6] = 0x00;
        body[7] = (byte) auth.length;

        i = 8;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        int bodyLength = i;
        body[2] = (byte) ((bodyLength >> 8) & 0xFF);        //  length
        body[3] = (byte) (bodyLength & 0xFF);
        return bodyLength;
    }

    /**
     * Same layout as buildBlockContactPacket with type 43, where the number component (32) names
     * the number to unblock.
     */
    private static int buildUnblockContactPacket(byte body[], String pwdNonce, String number) {
        int i = 0;

        byte[] auth = DialerService.getUserNumber().getBytes();
        body[0] = 0x00;
        body[1] = 43;       // unblock contact request

        body[4] = 0x00;
        body[5] = 0x01;     // component 1: user name
        body[6] = 0x00;
        body[7] = (byte) auth.length;

        i = 8;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 5;      // password nonce

        auth = pwdNonce.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;

        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 2;      // digest of nonce, user name and password

        ByteArray encodedUsername = new ByteArray(100);
        ByteArray usernamePwdNonce = new ByteArray(100);
        usernamePwdNonce.append(pwdNonce).append(DialerService.getUserNumber()).append(DialerService.getPassword());
        ByteArrayUtil.encode(encodedUsername, usernamePwdNonce);

        auth = encodedUsername.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;

        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 32;     // contact number

        auth = number.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        int bodyLength = i;
        body[2] = (byte) ((bodyLength >> 8) & 0xFF);        //  length
        body[3] = (byte) (bodyLength & 0xFF);

        return bodyLength;
    }

    /**
     * Mirrors onBlockResponse for unblock. A nonce without a status sends the full frame, status 1
     * deletes the number and ends the retries, and status 0 ends them with no change.
     */
    public final void onUnblockResponse(byte[] body) {
        int i;
        if (body == null || body.length < 4) {
            return;
        }
        int bodyLength = Math.min(((body[2] & 0xFF) << 8) | (body[3] & 0xFF), body.length);

        i = 4;
        String pwdNonce = null;
        int unblockStatus = -1;
        while (i + 4 <= bodyLength) {
            int compType = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            int compLength = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            if (compLength > bodyLength - i) {
                break;
            }
            if (compType == 5 && compLength > 0) {
                ByteArray compData = new ByteArray(body, i, compLength);
                i += compLength;
                Log.v("SignupManager", "PASSWORD_NONCE: " + compData.toString());
                pwdNonce = compData.toString();
            } else if (compType == 3 && compLength >= 2) {
                unblockStatus = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);

                // Recorded before the branches below, so UnblockRetryTask stops at its next wake
                // whenever any status arrives.
                unblockContactState.status = unblockStatus;

                Log.v("SignupManager", "Unblock STATUS: " + unblockStatus);
            } else {
                i += compLength;
            }
        }

        if (pwdNonce != null && unblockStatus == -1) {
            byte message[] = new byte[1000];
            int length = buildUnblockContactPacket(message, pwdNonce, unblockContactState.number);
            DatagramPacket unblockContactPacket = new DatagramPacket(message, length);
            unblockContactPacket.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(unblockContactPacket);
        } else if (pwdNonce == null && unblockStatus == 1) {
            // Deletes only when the number is currently in the block table, and the retry thread
            // is interrupted either way.
            if (BlockDatabase.isBlocked(unblockContactState.number)) {
                String number = unblockContactState.number;
                try {
                    // Removes every row holding that number, and the returned count decides
                    // whether reloads and notifications run.
                    int deleted = BlockDatabase.writeDatabase.delete("block", "number=?", new String[]{number});
                    BlockDatabase.logger.log("affected # rows = " + deleted);
                    if (deleted > 0) {
                        XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
                        XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            unblockThread.interrupt();
        } else if (pwdNonce == null && unblockStatus == 0) {
            unblockThread.interrupt();
        }
    }

    /**
     * Opening frame of a list fetch, type 39 with only the user name. MissingListWatcher also
     * resends it until the first data packet arrives.
     */
    public static int writeBlockListHeader(byte body[]) {
        int i = 0;
        byte[] auth = DialerService.getUserNumber().getBytes();

        body[0] = 0x00;
        body[1] = 39;       // block list request
        body[4] = 0x00;
        body[5] = 0x01;     // component 1: user name
        body[6] = 0x00;
        body[7] = (byte) auth.length;

        i = 8;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        int bodyLength = i;
        body[2] = (byte) ((bodyLength >> 8) & 0xFF);        //  length
        body[3] = (byte) (bodyLength & 0xFF);
        return bodyLength;
    }

    /**
     * Asks the server to resend one list packet. It builds a full type-39 frame with the nonce and
     * digest, plus component 33 carrying the sequence number. The nonce is listState.nonce, the
     * last one any list reply carried. Any exception, including one from a null nonce, is printed
     * and swallowed so the watcher keeps looping.
     */
    public final void sendMissingBlockRequest(int packetNo) {
        int i = 0;

        try {
            Log.v("SignupManager", "sendMissingBlockListRequest");

            byte[] message = new byte[1000];

            String pwdNonce = listState.nonce;

            byte[] auth = DialerService.getUserNumber().getBytes();
            message[0] = 0x00;
            message[1] = 39;    // block list request

            message[4] = 0x00;
            message[5] = 0x01;  // component 1: user name
            message[6] = 0x00;
            message[7] = (byte) auth.length;

            i = 8;
            for (int cc = 0; cc < auth.length; cc++) {
                message[i++] = auth[cc];
            }

            message[i++] = 0x00;
            message[i++] = 5;   // password nonce

            auth = pwdNonce.getBytes();
            message[i++] = 0x00;
            message[i++] = (byte) auth.length;

            for (int cc = 0; cc < auth.length; cc++) {
                message[i++] = auth[cc];
            }

            message[i++] = 0x00;
            message[i++] = 2;   // digest of nonce, user name and password

            ByteArray encodedUsername = new ByteArray(100);
            ByteArray usernamePwdNonce = new ByteArray(100);
            usernamePwdNonce.append(pwdNonce).append(DialerService.getUserNumber()).append(DialerService.getPassword());
            ByteArrayUtil.encode(encodedUsername, usernamePwdNonce);

            auth = encodedUsername.getBytes();
            message[i++] = 0x00;
            message[i++] = (byte) auth.length;

            for (int cc = 0; cc < auth.length; cc++) {
                message[i++] = auth[cc];
            }

            message[i++] = 0x00;
            message[i++] = 33;  // requested packet sequence number, high byte first
            message[i++] = 0x00;

            message[i++] = 2;
            // The sequence number goes out high byte first, as the frame length and the
            // replies' sequence numbers. Packet 258 (0x0102) is sent as 0x01, 0x02, and bits
            // above 16 are dropped.
            message[i++] = (byte) ((packetNo >> 8) & 0xFF);
            message[i++] = (byte) (packetNo & 0xFF);

            int bodyLength = i;
            message[2] = (byte) ((bodyLength >> 8) & 0xFF);     //  length
            message[3] = (byte) (bodyLength & 0xFF);

            DatagramPacket listRequestPacket = new DatagramPacket(message, bodyLength);
            listRequestPacket.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(listRequestPacket);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full list request sent after the nonce arrives: user name, nonce and digest, with no further
     * component, since there is no number to carry.
     */
    private static int buildBlockListPacket(byte body[], String pwdNonce) {
        int i = 0;

        byte[] auth = DialerService.getUserNumber().getBytes();
        body[0] = 0x00;
        body[1] = 39;       // block list request

        body[4] = 0x00;
        body[5] = 0x01;     // component 1: user name
        body[6] = 0x00;
        body[7] = (byte) auth.length;

        i = 8;
        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 5;      // password nonce

        auth = pwdNonce.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;

        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        body[i++] = 0x00;
        body[i++] = 2;      // digest of nonce, user name and password

        ByteArray encodedUsername = new ByteArray(100);
        ByteArray usernamePwdNonce = new ByteArray(100);
        usernamePwdNonce.append(pwdNonce).append(DialerService.getUserNumber()).append(DialerService.getPassword());
        ByteArrayUtil.encode(encodedUsername, usernamePwdNonce);

        auth = encodedUsername.getBytes();
        body[i++] = 0x00;
        body[i++] = (byte) auth.length;

        for (int cc = 0; cc < auth.length; cc++) {
            body[i++] = auth[cc];
        }

        int bodyLength = i;
        body[2] = (byte) ((bodyLength >> 8) & 0xFF);        //  length
        body[3] = (byte) (bodyLength & 0xFF);

        return bodyLength;
    }

    /**
     * Handles both kinds of list reply. A reply with a nonce stores it, records the packet total
     * if one is sent, and answers with the full list request. A reply without a nonce is a data
     * packet: it marks the fetch ready and records its sequence number. The first time that
     * sequence is seen, it wakes the watcher and hands the newly seen numbers to
     * BlockListNotifier. Expects listState to have been created by BlockListRequest.
     */
    public final void onBlockListResponse(byte[] body) {
        int i;
        if (body == null || body.length < 4) {
            return;
        }
        int bodyLength = Math.min(((body[2] & 0xFF) << 8) | (body[3] & 0xFF), body.length);

        i = 4;
        String pwdNonce = null;
        ArrayList<String> updatedBlocklist = new ArrayList<String>();
        // Stays 0 when a packet has no sequence component, so that packet is recorded as sequence
        // 0, which the watcher's gap scan from 1 never requests.
        int packetNo = 0;
        // -1 means no total component. Only replies carrying a nonce copy the total into
        // listState.
        int packetCount = -1;
        while (i + 4 <= bodyLength) {
            int compType = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            int compLength = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            if (compLength > bodyLength - i) {
                break;
            }
            if (compType == 5 && compLength > 0) {
                ByteArray compData = new ByteArray(body, i, compLength);
                i += compLength;
                Log.v("SignupManager", "PASSWORD_NONCE: " + compData.toString());
                pwdNonce = compData.toString();
                // Kept in listState so sendMissingBlockRequest can reuse the latest nonce for
                // resend requests.
                listState.nonce = pwdNonce;
            } else if (compType == 24 && compLength >= 2) {
                packetNo = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);

                // listState.lastSequence is the highest sequence number seen so far.
                // MissingListWatcher looks for gaps below it.
                if (packetNo > listState.lastSequence) {
                    listState.lastSequence = packetNo;
                }
                Log.v("SignupManager", "CURRENT_PACKET_SEQ: " + packetNo);
            } else if (compType == 32 && compLength > 0) {
                ByteArray compData = new ByteArray(body, i, compLength);
                i += compLength;
                // Numbers are trimmed before they are compared or stored, so surrounding padding
                // does not make a number look new.
                String blockNumber = compData.toString().trim();
                // blockedNumbers is shared across packets. A number is reported as updated only the
                // first time any packet carries it.
                if (listState.blockedNumbers.add(blockNumber)) {
                    updatedBlocklist.add(blockNumber);
                }
                Log.v("SignupManager", "BLOCK_CONTACT: " + blockNumber);
            } else if (compType == 23 && compLength >= 2) {
                packetCount = ((body[i++] & 0xFF) << 8) | (body[i++] & 0xFF);
            } else {
                i += compLength;
            }
        }

        if (pwdNonce != null) {
            if (packetCount != -1) {
                listState.total = packetCount;
            }
            byte message[] = new byte[1000];
            int length = buildBlockListPacket(message, pwdNonce);
            DatagramPacket blockListRequestPacket = new DatagramPacket(message, length);
            blockListRequestPacket.setSocketAddress(sipProvider.serverAddress);
            sipProvider.sendPacket(blockListRequestPacket);
        } else {
            if (!listState.ready) {
                // ready switches the watcher from resending the opening frame to scanning for
                // gaps.
                listState.ready = true;
            }

            // A repeated sequence number neither wakes the watcher nor inserts anything. Any
            // number in it not seen before has still been added to blockedNumbers above.
            if (listState.sequences.add(packetNo)) {
                // The interrupt resets the watcher's round counter to 0, giving it five more
                // rounds after each new packet.
                missingListThread.interrupt();

                BlockListNotifier.insertBlocks(updatedBlocklist);
            }
        }
    }

    /**
     * Helpers that post the local broadcasts contactActionReceiver handles, using the same action
     * strings and extra keys it checks.
     */
    public static final class ContactBlockBroadcasts {
        public static void sendBlockBroadcast(Context context, String number) {
            Intent blockContactIntent = new Intent("CONTACT_BLOCK_ACTION");
            blockContactIntent.putExtra("BLOCK_CONTACT_NUMBER_EXTRA", number);
            LocalBroadcastManager.getInstance(context).sendBroadcast(blockContactIntent);
        }

        public static void sendUnblockBroadcast(Context context, String number) {
            Intent unblockContactIntent = new Intent("CONTACT_UNBLOCK_ACTION");
            unblockContactIntent.putExtra("UNBLOCK_CONTACT_NUMBER_EXTRA", number);
            LocalBroadcastManager.getInstance(context).sendBroadcast(unblockContactIntent);
        }
    }

    /**
     * Runs one unblock exchange on the executor thread and blocks until the exchange ends.
     */
    public final class UnblockContactRequest implements Runnable {
        String blockNumber;

        public UnblockContactRequest(String blockNumber) {
            this.blockNumber = blockNumber;
        }

        @Override
        public final void run() {
            try {
                // State and retry thread are set up before the first send because
                // onUnblockResponse reads unblockContactState and interrupts unblockThread, and a
                // reply can come back as soon as the frame is out.
                unblockContactState = new UnblockContactState();
                unblockContactState.number = blockNumber;

                Log.v("SignupManager", "sendUnblockContactRequest");

                byte sendBuffer[] = new byte[1000];
                int bodyLength = writeUnblockHeader(sendBuffer);

                unblockRetryTask = new UnblockRetryTask();
                unblockThread = new Thread(unblockRetryTask);
                unblockThread.start();

                DatagramPacket sendPacket = new DatagramPacket(sendBuffer, bodyLength);
                sendPacket.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(sendPacket);
                // Returns once UnblockRetryTask ends: by an interrupt from onUnblockResponse, a
                // recorded status, or five unanswered resends about 2 s apart.
                unblockThread.join();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Block counterpart of UnblockContactRequest, with the same order of steps for the same
     * reason.
     */
    public final class BlockContactRequest implements Runnable {
        String blockNumber;

        public BlockContactRequest(String blockNumber) {
            this.blockNumber = blockNumber;
        }

        @Override
        public final void run() {
            try {
                blockContactState = new BlockContactState();
                blockContactState.number = blockNumber;

                Log.v("SignupManager", "sendBlockContactRequest");

                byte sendBuffer[] = new byte[1000];
                int bodyLength = writeBlockHeader(sendBuffer);

                blockRetryTask = new BlockRetryTask();
                blockThread = new Thread(blockRetryTask);
                blockThread.start();

                DatagramPacket sendPacket = new DatagramPacket(sendBuffer, bodyLength);
                sendPacket.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(sendPacket);
                // Holds the executor's only thread until BlockRetryTask ends by interrupt,
                // recorded status or five resends.
                blockThread.join();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Returns right after the first send, leaving MissingListWatcher to carry the fetch through.
     */
    public final class BlockListRequest implements Runnable {
        @Override
        public final void run() {
            try {
                Log.v("SignupManager", "sendBlockListRequest");
                // A fresh SyncState per fetch, so sequences and numbers from an earlier fetch are
                // not carried over.
                listState = new SyncState();
                byte[] sendBuffer = new byte[1000];

                int bodyLength = writeBlockListHeader(sendBuffer);

                // Started before the send because replies interrupt missingListThread and the
                // field must already point at it.
                missingListWatcher = new MissingListWatcher();
                missingListThread = new Thread(missingListWatcher);
                missingListThread.start();

                DatagramPacket sendPacket = new DatagramPacket(sendBuffer, bodyLength);
                sendPacket.setSocketAddress(sipProvider.serverAddress);
                sipProvider.sendPacket(sendPacket);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives a list fetch in rounds 2 s apart, stopping after five rounds in a row with no new
     * packet, since each new packet's interrupt resets the count. Before any data packet it
     * resends the opening frame, or gives up when there is no network. Afterwards it requests each
     * missing sequence below the highest one seen, and stops once there are no gaps and the
     * received count equals the total. On every exit it waits 10 s, then passes the collected
     * numbers to BlockDatabase.deleteNotIn.
     */
    final class MissingListWatcher implements Runnable {
        @Override
        public final void run() {
            int count = 0;
            boolean active = true;
            while (active && count < 5) {
                try {
                    Thread.sleep(2000);

                    if (listState.ready) {
                        SyncState state = listState;
                        // sequence numbers below the highest one seen that have not arrived yet
                        ArrayList<Integer> listMissingPackets = new ArrayList<>();
                        // Sequence numbers start at 1, and lastSequence itself has already arrived.
                        // With lastSequence = 5 and sequences = {1, 2, 5}, packets 3 and 4 are
                        // requested.
                        for (int seq = 1; seq < state.lastSequence; seq++) {
                            if (!state.sequences.contains(seq)) {
                                listMissingPackets.add(seq);
                            }
                        }
                        if (listMissingPackets.size() > 0) {

                            for (int missingPackets : listMissingPackets) {
                                int packetNo = missingPackets;
                                // Spins for about 20 ms before each request, so the resend
                                // requests go out spaced apart rather than in one burst.
                                long iniMillis = System.currentTimeMillis();
                                while (System.currentTimeMillis() - iniMillis <= 20) ;
                                sendMissingBlockRequest(packetNo);
                            }
                        } else if (listState.sequences.size() == listState.total) {
                            active = false;
                        }
                    } else {
                        // Without a network the fetch is abandoned at once, though the final wait
                        // and deleteNotIn still run.
                        if (NetworkUtil.isNetworkAvailable((DialerService) context)) {
                            int length = 0;
                            byte sendBuffer[] = new byte[1000];
                            length = writeBlockListHeader(sendBuffer);
                            DatagramPacket sendPacket = new DatagramPacket(sendBuffer, length);
                            sendPacket.setSocketAddress(sipProvider.serverAddress);
                            sipProvider.sendPacket(sendPacket);
                        } else {
                            active = false;
                        }
                    }
                    // Every round counts, including rounds that sent requests. Only an interrupt
                    // resets the count.
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt means a new packet arrived, so the watcher starts another five
                    // rounds.
                    count = 0;
                } catch (Exception e) {
                    // Other failures are printed, and the round is repeated without being counted.
                    e.printStackTrace();
                }
            }

            try {
                // The extra 10-second wait lets late packets add to blockedNumbers before storing.
                // An interrupt here cuts the wait short.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs after every exit from the loop, including the no-network one, with the numbers
            // collected across all packets of the fetch.
            BlockDatabase.deleteNotIn(listState.blockedNumbers);
        }
    }

    /**
     * Resends the unblock opening frame every 2 s while unblockContactState.status is -1, at most
     * five times. It ends once any status is recorded, after the fifth resend, or at once when
     * interrupted.
     */
    private final class UnblockRetryTask implements Runnable {
        @Override
        public final void run() {
            int length = 0;
            boolean active = true;
            int count = 0;
            while (active && count < 5) {
                try {
                    Thread.sleep(2000);
                    // Only the opening frame is resent, so each retry starts the nonce step over
                    // instead of repeating the full request.
                    if (unblockContactState.status == -1) {
                        count++;
                        byte sendBuffer[] = new byte[1000];
                        length = writeUnblockHeader(sendBuffer);
                        DatagramPacket sendPacket = new DatagramPacket(sendBuffer, length);
                        sendPacket.setSocketAddress(sipProvider.serverAddress);
                        sipProvider.sendPacket(sendPacket);
                    } else {
                        active = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the retries because onUnblockResponse sends one after
                    // status 1 or 0.
                    active = false;
                }
            }
        }
    }

    /**
     * Same loop as UnblockRetryTask for the block exchange, watching blockContactState.status and
     * ended by onBlockResponse's interrupt.
     */
    private final class BlockRetryTask implements Runnable {
        @Override
        public final void run() {
            int length = 0;
            boolean active = true;
            int count = 0;
            while (active && count < 5) {
                try {
                    Thread.sleep(2000);
                    if (blockContactState.status == -1) {
                        count++;
                        byte sendBuffer[] = new byte[1000];
                        length = writeBlockHeader(sendBuffer);
                        DatagramPacket sendPacket = new DatagramPacket(sendBuffer, length);
                        sendPacket.setSocketAddress(sipProvider.serverAddress);
                        sipProvider.sendPacket(sendPacket);
                    } else {
                        active = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    active = false;
                }
            }
        }
    }
}
