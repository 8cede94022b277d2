/*
 * Builds SIP UPDATE requests for chat signals and sends them on the SIP provider's socket. Callers
 * enqueue Message objects, and flush sends every queued one in order. sendGroupUpdate builds a
 * group message from the stored group, enqueues and flushes it at once, then reports the update
 * back to SIPProvider. The queue is guarded by its own lock. groupCreations keeps pending group
 * creations keyed by Call-ID, for the code that handles the switch's reply.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends queued chat signals as SIP UPDATE requests (Event: IM, X-Status: the message status):
 * seen receipts and group updates. One addressed to a group goes to each of its members through
 * the switch's fan-out header.
 */
public final class MessageSender {

    /** CSeq of the last message; callers take ++sequence for a new one. */
    public int sequence;
    /**
     * Supplies the socket, local address, user name, and the fan-out and random helpers used to
     * build requests.
     */
    public final SIPProvider sipProvider;
    private final ArrayList<Message> queue = new ArrayList<Message>();
    /** The group creations sent (Call-ID to group id) that the switch has not answered yet. */
    public final ConcurrentHashMap<String, String> groupCreations = new ConcurrentHashMap<String, String>();

    public MessageSender(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public void enqueue(Message message) {
        // Uses the same lock as flush, so a message added during a flush is either sent in it or
        // kept for the next one.
        synchronized (queue) {
            queue.add(message);
        }
    }

    /** Sends every queued message, oldest first. */
    public void flush() {
        ArrayList<Message> messages;
        synchronized (queue) {
            // Copies and clears the queue under the lock, then sends outside it, so a slow send
            // does not block enqueue.
            messages = new ArrayList<Message>(queue);
            queue.clear();
        }
        for (Message message : messages) {
            Log.i("MessageSender", message.msgType + " " + message.msgStatus + " to " + message.user + " for " + message.callID);
            // Each message is built at send time, with a new random branch when it has none.
            sipProvider.send(sipProvider.socket, build(message));
        }
    }

    /**
     * Sends a group update about groupId to `to` (the group id: all its members; or one number)
     * and applies it here too: the new subject, the member added or removed, the group's current
     * name and member list.
     */
    public void sendGroupUpdate(String groupId, String subject, String to, String member, String groupType, int encrypted,
                                Message.MessageStatus status, Message.MessageType type) {
        DataHelper data = DataHelper.getInstance(sipProvider.dialerService);
        // An ordered set keeps the stored order and drops duplicate and blank numbers.
        LinkedHashSet<String> members = new LinkedHashSet<String>();
        String[] stored = data.getGroupMembers(groupId);
        if (stored != null) {
            for (String number : stored) {
                if (number.trim().length() > 0) {
                    members.add(number.trim());
                }
            }
        }
        // The add or remove is applied to the list that is sent, so the body already shows the
        // membership after the change. Adding a present member, or removing an absent one, leaves
        // the list as it was.
        if (status == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
            members.add(member);
        } else if (status == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
            members.remove(member);
        }
        // An empty subject keeps the stored group name.
        String name = subject;
        if (TextUtils.isEmpty(name)) {
            name = data.getGroupName(groupId);
        }
        Message message = new Message();
        // The Call-ID is the group id, then the current time in milliseconds, then a unique
        // suffix, so each update starts its own dialog.
        message.setCallID(groupId + System.currentTimeMillis() + NetworkUtil.getUniqueSuffix());
        message.setFromUser(sipProvider.userName.toString());
        ByteArray tag = new ByteArray(12);
        // The From tag is random for each update.
        SIPProvider.appendRandom(tag);
        message.setFromTag(tag.toString());
        message.setUser(to);
        message.setGroupId(groupId);
        // Pre-increments the shared counter, so this message takes the next CSeq.
        message.setSequenceNumber(++sequence);
        message.setTimeStamp(System.currentTimeMillis());
        message.setMsgStatus(status);
        message.setMsgType(type);
        // Body example: name Team, members a and b, member c, type t and encrypted 1 give the
        // lines "Name: Team", "Members: a;b", "Member: c", "Type: t" and "Encrypted: 1", each
        // ending in CRLF. A null name is sent as empty.
        message.text = "Name: " + (name == null ? "" : name) + "\r\nMembers: " + TextUtils.join(";", members)
                + "\r\nMember: " + member + "\r\nType: " + groupType + "\r\nEncrypted: " + encrypted + "\r\n";
        message.member = member;
        // Only creations are recorded, under this Call-ID, until the switch answers.
        if (status == Message.MessageStatus.IM_GROUP_UPDATE_CREATE) {
            groupCreations.put(message.callID, groupId);
        }
        // The flush also sends anything else already queued, in order.
        enqueue(message);
        flush();
        // Applied locally after sending, with this device's user as the sender.
        sipProvider.onGroupUpdate(message.fromUser, groupId, status, message.callID, message.text);
    }

    private ByteArray build(Message message) {
        // Content-Length counts UTF-8 bytes, not characters.
        byte[] text = message.text.getBytes(StandardCharsets.UTF_8);
        ByteArray body = new ByteArray(text, 0, text.length);
        ByteArray request = new ByteArray(1500);
        // The Request-URI and To use message.user, so a group id addresses the whole group.
        request.append("UPDATE sip:").append(message.user).append('@');
        SIPProvider.appendSwitchHost(request);
        request.append(" SIP/2.0\r\n");
        request.append("Via: SIP/2.0/UDP ").append(sipProvider.localIp).append(':').append(sipProvider.localPort).append(";rport;branch=");
        // Keeps a branch that was given. Otherwise it makes a new one with the z9hG4bK prefix that
        // SIP requires.
        if (TextUtils.isEmpty(message.branch)) {
            request.append("z9hG4bK");
            SIPProvider.appendRandom(request);
        } else {
            request.append(message.branch);
        }
        request.append("\r\n");
        request.append("Max-Forwards: 70\r\n");
        request.append("From: <sip:").append(message.fromUser).append('@');
        SIPProvider.appendSwitchHost(request);
        request.append(">;tag=").append(message.fromTag).append("\r\n");
        request.append("To: <sip:").append(message.user).append('@');
        SIPProvider.appendSwitchHost(request);
        request.append('>');
        if (!TextUtils.isEmpty(message.toTag)) {
            request.append(";tag=").append(message.toTag);
        }
        request.append("\r\n");
        request.append("Call-ID: ").append(message.callID).append("\r\n");
        request.append("CSeq: ").append(message.sequenceNumber).append(" UPDATE\r\n");
        request.append("Timestamp: ").append(message.timeStamp).append("\r\n");
        request.append("Contact: <sip:").append(message.fromUser).append('@').append(sipProvider.localIp).append(':').append(sipProvider.localPort).append(">\r\n");
        request.append("Event: IM\r\n");
        request.append("X-Status: ").append(message.msgStatus == null ? "" : message.msgStatus.wire).append("\r\n");
        if (!TextUtils.isEmpty(message.groupId)) {
            request.append("X-GroupID: ").append(message.groupId).append("\r\n");
            // Fan-out is added only when the request goes to the group itself; one sent to a
            // single number carries only X-GroupID.
            if (message.groupId.equals(message.user)) {
                sipProvider.appendFanOut(request, message.groupId, message.member);
            }
        }
        // A receipt has an empty body, so it gets no Content-Type and a Content-Length of 0.
        if (body.length > 0) {
            request.append("Content-Type: text/plain;charset=UTF-8\r\n");
        }
        // The blank line ends the headers before the body.
        request.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        request.append(body);
        return request;
    }
}
