/*
 * Holds one chat message row as public fields, copied from a database cursor's current row in the
 * constructor. The stored mime string is turned into a MimeType through MimeTypeHelper, and an
 * edit counter becomes a flag. toString prints every field for logging.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.MimeTypeHelper;

public final class ChatMessage {

    public int deliveryStatus;
    public int messageType;
    public String content;
    public long time;
    public String filePath;
    public String phoneNumber;
    public String groupId;
    public String callerId;
    public MimeType mimeType;
    public boolean edited;
    public String ocid;
    public String qcid;
    public String quoteFromUser;
    public String quotePreviewContent;
    public String quoteFilePath;

    /**
     * Reads the row the cursor is positioned on, so the caller moves the cursor first. Each column
     * name must exist in the query's projection.
     */
    public ChatMessage(Cursor cursor) {
        this.content = cursor.getString(cursor.getColumnIndex("content"));
        this.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
        // The message time comes from the "date" column.
        this.time = cursor.getLong(cursor.getColumnIndex("date"));
        this.deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        this.messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
        this.groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        this.callerId = cursor.getString(cursor.getColumnIndex("callerid"));
        // The raw mime string is passed to MimeTypeHelper.fromMimeString, so whatever that helper
        // returns for an unknown or null string ends up in mimeType.
        this.mimeType = MimeTypeHelper.fromMimeString(cursor.getString(cursor.getColumnIndex("mime_type")));
        // Only a count above zero marks the message as edited; for example, 0 gives false and 2
        // gives true.
        this.edited = cursor.getInt(cursor.getColumnIndex("editcount")) > 0;
        this.phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        this.ocid = cursor.getString(cursor.getColumnIndex("ocid"));
        this.qcid = cursor.getString(cursor.getColumnIndex("qcid"));
        this.quoteFromUser = cursor.getString(cursor.getColumnIndex("quote_from_user"));
        this.quotePreviewContent = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
        this.quoteFilePath = cursor.getString(cursor.getColumnIndex("quote_file_path"));
    }

    /**
     * Each field goes on its own line, starting with a comma. Some labels differ from the field
     * names: "model.Message", "status", "type", "callId", "isEdited" and "quoteData" stand for the
     * fields deliveryStatus, messageType, callerId, edited and quotePreviewContent.
     */
    @Override
    public String toString() {
        return "model.Message{" +
                "phoneNumber=" + phoneNumber + "\n" +
                ", content=" + content + "\n" +
                ", filePath=" + filePath + "\n" +
                ", time=" + time + "\n" +
                ", status=" + deliveryStatus + "\n" +
                ", type=" + messageType + "\n" +
                ", groupId=" + groupId + "\n" +
                ", callId=" + callerId + "\n" +
                ", mimeType=" + mimeType + "\n" +
                ", isEdited=" + edited + "\n" +
                ", ocid=" + ocid + "\n" +
                ", qcid=" + qcid + "\n" +
                ", quoteFromUser=" + quoteFromUser + "\n" +
                ", quoteData=" + quotePreviewContent + "\n" +
                ", quoteFilePath=" + quoteFilePath + "\n" +
                "}";
    }
}
