/*
 * Builds and sends outgoing SMS request packets over the SIP provider's socket and handles the
 * server's replies to them. SmsSendThread first stores the message in the messages table with
 * delivery status 2 and the request id as its callerid, then sends a tag-length-value packet three
 * times. Replies are parsed the same way: onSmsSent and onSmsFailed record the result by request
 * id and show a message through the dialer service. onSmsQueryId attaches the server's query id to
 * the row whose callerid is the request id, and onSmsDeliveryStatus then finds that row by query
 * id to set its final delivery status.
 */
package com.elvalio.itelmobiledialer.processor;

import android.content.ContentValues;
import android.util.Log;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

public final class SmsHandler {

    public ByteArray buffer = new ByteArray(2000);
    public SIPProvider provider;

    /**
     * Every handler and the send thread dereference provider.dialerService, so the provider must
     * have it set before any of them runs.
     */
    public SmsHandler(SIPProvider sipProvider) {
        provider = sipProvider;
    }

    /**
     * Runs one send on its own thread, since the three sends sleep a second apart and the whole
     * run takes about three seconds.
     */
    public final class SmsSendThread extends Thread {

        /**
         * All arguments are kept as given, and expires starts at 0.
         */
        public SmsSendThread(ByteArray account, ByteArray username, ByteArray destination, ByteArray auth, ByteArray altId, ByteArray message, ByteArray requestId) {
            this.destination = destination;
            this.message = message;
            this.account = account;
            this.username = username;
            this.auth = auth;
            alt_id = altId;
            request_id = requestId;
            expires = 0;
        }

        @Override
        public final void run() {
            try {
                SmsEntry currentMessage = new SmsEntry();
                currentMessage.number = destination.toString();
                currentMessage.startTime = System.currentTimeMillis();
                currentMessage.content = message.toString();
                // The initial status 2 stays in the row until a reply handler overwrites it.
                currentMessage.deliveryStatus = 2;
                // The request id doubles as the row's callerid, which is how onSmsQueryId finds
                // this row later.
                currentMessage.callerId = request_id.toString();
                currentMessage.expiryTime = currentMessage.startTime + expires;

                // Store the outgoing message before it is sent
                DataHelper dataHelper = DataHelper.getInstance(provider.dialerService);
                // A failed insert is only printed, and the packet is still built and sent.
                try {
                    ContentValues values = new ContentValues();
                    values.put("number", currentMessage.number);
                    values.put("date", currentMessage.startTime);
                    values.put("callerid", currentMessage.callerId);
                    values.put("notification", (short) 0);
                    values.put("messagecontent", currentMessage.content);
                    values.put("messagetype", (short) 3);
                    values.put("deliverystatus", currentMessage.deliveryStatus);
                    values.put("received", System.currentTimeMillis());
                    // Observers are notified only when insert returns a positive row id;
                    // SQLiteDatabase.insert returns -1 on failure.
                    if (dataHelper.writableDatabase.insert("messages", null, values) > 0) {
                        dataHelper.appContext.getContentResolver().notifyChange(DataHelper.SMS_LOG_URI, null);
                        dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                        dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_HISTORY_URI, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ByteArray ba = new ByteArray(2000);

                // Header; bytes 2 and 3 hold the body length and are filled in below
                ba.appendByte(1);
                ba.appendByte(1);
                ba.appendByte(0).appendByte(0);

                // Each field is two tag bytes (here 1, 4), then a two-byte big-endian length, then
                // the raw bytes; only the low 16 bits of the length are written, so a 300-byte
                // value is preceded by 0x01 0x2C.
                ba.appendByte(1);
                ba.appendByte(4);
                ba.appendByte(account.length >> 8 & 0xFF);
                ba.appendByte(account.length & 0xFF);
                ba.append(account);

                ba.appendByte(1);
                ba.appendByte(5);
                ba.appendByte(username.length >> 8 & 0xFF);
                ba.appendByte(username.length & 0xFF);
                ba.append(username);

                // The auth field is added only when the sms_auth string resource equals "true",
                // ignoring case; otherwise auth is never read.
                if (provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
                    ba.appendByte(1);
                    ba.appendByte(10);
                    ba.appendByte(auth.length >> 8 & 0xFF);
                    ba.appendByte(auth.length & 0xFF);
                    ba.append(auth);
                }

                // Without an alternative id the username is sent in its place
                if (alt_id.length == 0) {
                    ba.appendByte(1);
                    ba.appendByte(6);
                    ba.appendByte(username.length >> 8 & 0xFF);
                    ba.appendByte(username.length & 0xFF);
                    ba.append(username);
                } else {
                    ba.appendByte(1);
                    ba.appendByte(6);
                    ba.appendByte(alt_id.length >> 8 & 0xFF);
                    ba.appendByte(alt_id.length & 0xFF);
                    ba.append(alt_id);
                }

                // Tag bytes 1, 2 read back as type 0x102, the same tag the reply handlers take as
                // the destination.
                ba.appendByte(1);
                ba.appendByte(2);
                ba.appendByte(destination.length >> 8 & 0xFF);
                ba.appendByte(destination.length & 0xFF);
                ba.append(destination);

                ba.appendByte(1);
                ba.appendByte(3);
                ba.appendByte(message.length >> 8 & 0xFF);
                ba.appendByte(message.length & 0xFF);
                ba.append(message);

                // The request id goes out under tag 0x107, which the reply handlers read back to
                // match the stored row.
                ba.appendByte(1);
                ba.appendByte(7);
                ba.appendByte(request_id.length >> 8 & 0xFF);
                ba.appendByte(request_id.length & 0xFF);
                ba.append(request_id);

                if (expires > 0) {
                    ba.appendByte(1);
                    ba.appendByte(8);
                    ByteArray expiresValue = new ByteArray(Long.toString(expires));
                    ba.appendByte(expiresValue.length >> 8 & 0xFF);
                    ba.appendByte(expiresValue.length & 0xFF);
                    ba.append(expiresValue);
                }

                // Bytes 2 and 3 now get the body length, the total minus the four header bytes; a
                // 90-byte packet stores 0x00 0x56.
                ba.arr[2] = (byte) (((ba.length - 4) >> 8) & 0xFF);
                ba.arr[3] = (byte) ((ba.length - 4) & 0xFF);
                if (SIPProvider.debugEnabled)
                    Log.d("SMSProvider", "Send SMS packet: " + ba.toString());
                if (SIPProvider.debugEnabled)
                    Log.d("SMSProvider", "SMS SEND: request_id: " + request_id + " destinaton: " + destination + " Message: " + message + " message: " + ba.toString());

                // Send the packet three times, one second apart
                for (int i = 0; i < 3; i++) {
                    // Each send gets a fresh copy of ba, so ba itself is never passed to
                    // sendPacket.
                    ByteArray packetCopy = new ByteArray(2000);
                    packetCopy.copy(ba);
                    provider.sendPacket(provider.socket, packetCopy, provider.serverAddress);
                    try {
                        // The sleep follows every send, the last one included.
                        sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ByteArray account;
        ByteArray destination;
        ByteArray username;
        ByteArray auth;
        ByteArray alt_id;
        ByteArray message;
        ByteArray request_id;
        long expires;
    }

    /**
     * Handles a success reply: marks the row with the reply's request id as result 0 and shows
     * "SMS Successfully sent", with " to <destination>" added when a destination tag was present.
     */
    public final void onSmsSent(ByteArray ba) {
        String text = "";
        String destination = "";
        String requestId = "";
        // Fields start after the first two bytes of ba; each is a 16-bit type, a 16-bit length and
        // the value.
        int pos = 2;

        // The loop needs four bytes for type and length, and stops at a length that runs past the
        // end; fields read before that point are kept. A later duplicate tag overwrites an earlier
        // one.
        while (pos + 4 <= ba.length) {
            int type = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            int len = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            if (len > ba.length - pos) {
                break;
            }
            // The value is decoded from ba.arr at ba.offset + pos with the platform default
            // charset.
            String val = new String(ba.arr, ba.offset + pos, len);
            pos += len;

            switch (type) {
                case 0x102:
                    destination = val;
                    break;
                case 0x107:
                    requestId = val;
                    break;
                // The failure type is only logged, even in this success handler.
                case 0x457:
                    Log.d("SMSProvider", "SMS failure type " + val);
                    break;
            }
        }
        text = text + "SMS Successfully sent";

        DataHelper.getInstance(provider.dialerService).updateDeliveryResult(requestId, 0);

        if (destination.length() > 0) {
            text = text + " to " + destination;
        }
        if (SIPProvider.debugEnabled) {
            Log.d("SMSProvider", "SMS Response: request_id: " + requestId + " destination: " + destination + " status: true");
        }
        provider.dialerService.showMessage(text);
    }

    /**
     * Mirrors onSmsSent with the same parsing, but records result 1 and shows "SMS Could not be
     * sent".
     */
    public final void onSmsFailed(ByteArray ba) {
        String text = "";
        String destination = "";
        String requestId = "";
        int pos = 2;

        while (pos + 4 <= ba.length) {
            int type = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            int len = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            if (len > ba.length - pos) {
                break;
            }
            String val = new String(ba.arr, ba.offset + pos, len);
            pos += len;

            switch (type) {
                case 0x102:
                    destination = val;
                    break;
                case 0x107:
                    requestId = val;
                    break;
                case 0x457:
                    Log.d("SMSProvider", "SMS failure type " + val);
                    break;
            }
        }
        text = text + "SMS Could not be sent";

        DataHelper.getInstance(provider.dialerService).updateDeliveryResult(requestId, 1);

        if (destination.length() > 0) {
            text = text + " to " + destination;
        }
        if (SIPProvider.debugEnabled) {
            Log.d("SMSProvider", "SMS Response: request_id: " + requestId + " destination: " + destination + " status: false");
        }
        provider.dialerService.showMessage(text);
    }

    /**
     * Links a sent message to the server's query id: tag 0x107 gives the request id stored as
     * callerid, and tag 0x41a gives the query id written to that row.
     */
    public final void onSmsQueryId(ByteArray ba) {
        String queryId = "";
        String requestId = "";
        int pos = 2;
        while (pos + 4 <= ba.length) {
            int type = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            int len = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            if (len > ba.length - pos) {
                break;
            }
            String val = new String(ba.arr, ba.offset + pos, len);
            pos += len;

            switch (type) {
                case 0x107:
                    requestId = val;
                    break;
                case 0x41a:
                    queryId = val;
                    break;
            }
        }
        DataHelper dataHelper = DataHelper.getInstance(provider.dialerService);

        try {
            ContentValues values = new ContentValues();

            values.put("query_id", queryId);

            // Which row to update, based on the caller id
            String selection = "callerid" + "=?";

            String[] selectionArgs = new String[]{requestId};

            int count = dataHelper.writableDatabase.update("messages", values, selection, selectionArgs);
            // SMS_LOG_URI observers are notified only when a row matched.
            if (count > 0) {
                dataHelper.appContext.getContentResolver().notifyChange(DataHelper.SMS_LOG_URI, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the final delivery status on the row whose query_id matches tag 0x41a, using the number
     * in tag 0x41b.
     */
    public final void onSmsDeliveryStatus(ByteArray ba) {
        String statusText = "";
        String queryId = "";

        int pos = 2;
        while (pos + 4 <= ba.length) {
            int type = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            int len = (((ba.charAt(pos++) & 0xFF) << 8) | (ba.charAt(pos++) & 0xFF));
            if (len > ba.length - pos) {
                break;
            }
            String val = new String(ba.arr, ba.offset + pos, len);
            pos += len;

            switch (type) {
                case 0x41b:
                    statusText = val;
                    break;
                case 0x41a:
                    queryId = val;
                    break;
            }
        }
        // Status stays 2 when the text is missing or not an integer, because parseInt throws and
        // the catch keeps the default.
        int status = 2;
        try {
            status = Integer.parseInt(statusText);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        DataHelper dataHelper = DataHelper.getInstance(provider.dialerService);

        // A reported 1 maps to 200, 0 to 404, and 2 or any other value to 100; for example, a
        // status text of "7" stores 100.
        int deliveryStatus;
        if (status == 2) {
            deliveryStatus = 100;

        } else {
            if (status == 0) {
                deliveryStatus = 404;
            } else {
                if (status == 1) {
                    deliveryStatus = 200;
                } else {
                    deliveryStatus = 100;
                }
            }
        }

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", deliveryStatus);

            // Which row to update, based on the query id
            String selection = "query_id" + "=?";

            String[] selectionArgs = new String[]{queryId};

            // Both URIs are notified whether or not any row matched.
            dataHelper.writableDatabase.update("messages", values, selection, selectionArgs);
            dataHelper.appContext.getContentResolver().notifyChange(DataHelper.SMS_LOG_URI, null);
            dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
