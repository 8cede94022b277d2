/*
 * Holds one outgoing chat signal: its SIP dialog values (Call-ID, tags, branch, CSeq), its
 * addressee, its status and type, and the group body. MessageSender fills it through the setters
 * and package-private fields, then reads them to build the UPDATE request. When the request is
 * built, an empty branch is generated, and an empty toTag or groupId is left out.
 */
package com.elvalio.itelmobiledialer.newMessaging;

/**
 * A chat signal that MessageSender sends as a SIP UPDATE: a seen receipt for a received message
 * (its Call-ID is that message's) or a group update. The status travels as the X-Status header.
 */
public final class Message {

    /**
     * Says whether the signal is a seen receipt or a group update.
     */
    public enum MessageType {
        IM_SEEN_SEND, IM_GROUP_UPDATE_SEND
    }

    /**
     * Each status carries the text that is sent in X-Status.
     */
    public enum MessageStatus {
        IM_SEND_SEEN("seen"),
        IM_GROUP_UPDATE_CREATE("group-create"),
        IM_GROUP_UPDATE_SUBJECT_CHANGE("group-subject"),
        IM_GROUP_UPDATE_ADD("group-add"),
        IM_GROUP_UPDATE_REMOVE("group-remove"),
        /** Asks the group's members for its name and members. */
        IM_GROUP_UPDATE_QUERY("group-query"),
        /** Answers a query with the group's name and members. */
        IM_GROUP_UPDATE_INFO("group-info");

        /** Value of the X-Status header. */
        public final String wire;

        MessageStatus(String wire) {
            this.wire = wire;
        }

        /** The status an X-Status value names, or null. */
        public static MessageStatus of(String wire) {
            // Searches all values with a case-insensitive match; a null or unknown value returns
            // null.
            for (MessageStatus status : values()) {
                if (status.wire.equalsIgnoreCase(wire)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * These start empty, so a request built without setting them prints empty values.
     */
    String callID = "";
    String fromUser = "";
    String fromTag = "";
    /** Who the UPDATE is addressed to: a number, or the group id for all its members. */
    String user = "";
    /**
     * Null or empty means no X-GroupID header. When it equals user, the request also gets the
     * fan-out header.
     */
    String groupId;
    /**
     * Null or empty gets a new random branch at build time.
     */
    String branch;
    /**
     * Added to the To header only when set.
     */
    String toTag;
    /**
     * Written as the CSeq number of the request.
     */
    int sequenceNumber;
    /**
     * Milliseconds since the epoch, sent in the Timestamp header.
     */
    long timeStamp;
    MessageStatus msgStatus;
    MessageType msgType;
    /** Body of a group update ("Name:", "Members:", ... lines); empty for a receipt. */
    String text = "";
    /** The member a group update adds or removes; the update goes to that member too. */
    String member;

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }
}
