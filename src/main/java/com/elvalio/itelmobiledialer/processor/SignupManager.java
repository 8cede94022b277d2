/*
 * Runs the client side of a binary UDP exchange with the signup server: it builds signup,
 * verification, call-back and directory search requests, and parses the replies that
 * processResponse routes by message type. Every message starts with a 2-byte big-endian type and a
 * 2-byte length, followed by attributes that each carry a 2-byte type, a 2-byte length and a
 * value. Signup and password replies fill the nonce, phone and encrypted-password buffers, which
 * decryptAndSavePin turns into a stored PIN. For search, the caller must set searchState,
 * searchThread, retryTask and sessionId before replies arrive. The response handlers and
 * SearchRetryTask then coordinate through searchState's lock, the running flag, thread interrupts
 * and the searchRequestId token.
 */
package com.elvalio.itelmobiledialer.processor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.account.privacy.ProfilePicturePrivacy;
import com.elvalio.itelmobiledialer.account.privacy.ProfileStatusPrivacy;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.e2eencryption.KeyResponseHandler;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;
import com.elvalio.itelmobiledialer.processor.contactsearch.ContactEntry;
import com.elvalio.itelmobiledialer.processor.contactsearch.SearchContactUtil;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * The public search fields and contactHandler are assigned by outside code after construction; the
 * response handlers dereference them without null checks, so they must be set before any matching
 * reply arrives.
 */
public final class SignupManager {

    /**
     * Receives the dispatch trace and the privacy-callback decisions, in addition to the plain
     * Android log.
     */
    DebugLogger privacyLogger = new DebugLogger("ProfilePicturePrivacy");

    public SIPProvider sipProvider;
    public String sessionId;
    /**
     * Shared with SearchRetryTask; its lock guards lastSequence, receivedPackets and receivedCount
     * while replies and retries run on different threads.
     */
    public SearchContactUtil searchState;
    /**
     * Interrupted by the search handlers whenever a new sequence number is recorded, which wakes
     * the retry loop from its two-second sleep.
     */
    public Thread searchThread;
    public BlockListManager contactHandler;
    /**
     * Its running flag is cleared once every search packet has arrived and is set again while some
     * are still missing.
     */
    public SearchRetryTask retryTask;
    /**
     * These three buffers keep their contents across replies: a nonce taken from a signup reply is
     * reused later by the verification request that buildPacket type 101 builds.
     */
    private ByteArray passwordNonce = new ByteArray(100);
    private ByteArray encryptedPassword = new ByteArray(100);
    private ByteArray phoneNumber = new ByteArray(100);
    /**
     * Holds the token of the newest SearchRetryTask, which the constructor writes; an older task
     * that sees a different value stops on its own.
     */
    long searchRequestId;
    /**
     * Receives reply types 46 and 48.
     */
    private com.elvalio.itelmobiledialer.processor.signup.SignupManager verificationManager;
    /**
     * Receives reply types 97 and 99.
     */
    private com.elvalio.itelmobiledialer.processor.history.HistoryFetcher historyFetcher;
    /**
     * buildPacket sets signupActive and signupNumbersFound to true when signup numbers exist, and
     * nothing in this class sets them back to false. Because they are static, every instance sees
     * the same values.
     */
    public static boolean signupActive=false;
    public static boolean signupNumbersFound=false;
    /**
     * While true, buildPacket adds the one-byte attribute 7 even when no signup numbers were
     * found.
     */
    public static boolean  forceSignup=false;
    /**
     * Collects every PIN attribute seen in search replies, across all instances, because the set
     * is static.
     */
    public static HashSet<String> actualPins=new HashSet<>();
    private DialerService dialerService;

    /**
     * Orders entries by comparing the number strings character by character, not numerically:
     * "+100" sorts before "+99" because '1' is less than '9'.
     */
    Comparator<ContactEntry> contactComparator = new Comparator<ContactEntry>()
    {
        @Override
        public int compare(ContactEntry lhs, ContactEntry rhs) {
            return lhs.number.compareTo(rhs.number);
        }
    };

    /**
     * The constructor clears the static actualPins, so creating a new manager also drops any PINs
     * collected by an earlier one.
     */
    public SignupManager(SIPProvider sipProvider, DialerService dialerService) {


        this.sipProvider = sipProvider;
        this.dialerService = dialerService;
        actualPins.clear();
    }

    // ------------------------------------------ Processing methods-----------------------------------------------------

    public void processResponse( byte[] packetData, int length) {

        // Reads the 4-byte header and routes the whole buffer, header included, to a handler; a
        // length of zero or less is ignored. For example, first bytes 0x00 0x22 give type 34,
        // which goes to processSearchResponse. Unknown types fall through without any effect.
        android.util.Log.i("SignupManager", "Response processAutoSignUp: " + length + " bytes");
        if (length > 0) {
            // Big-endian decode that masks each byte with 255 so that bytes above 127 do not turn
            // negative: 0x01 0x05 gives 256*1+5 = 261.
            int type = 256 * (packetData[0] & 255) + (255 & packetData[1]);
            int messageLength = 256 * (packetData[2] & 255) + (255 & packetData[3]);
            android.util.Log.i("SignupManager", "processAutoSignUp: messageType: " + type + " MessageLength: " + messageLength);
            privacyLogger.log("processAutoSignUp: messageType: " + type + " MessageLength: " + messageLength);
            // Only type 4 requires a non-zero body length; every other type is dispatched whatever
            // its length field says.
            if (type == 4 && messageLength > 0) {
                processSignupAttributes(packetData);

            } else if (type == 5) {
                processPasswordResponse(packetData);
            } else if (type == 6) {

                // Type 6 is only logged when debug is enabled; it changes no state.
                if (SIPProvider.debugEnabled) {
                    android.util.Log.d("SignupManager", "processAutoSignUp: got ACK_MESSAGE_TYPE_PASSWORD_BY_CALL");
                }

            } else if (type == 28) {
                Log.w("SignupMananger", "RESPONSE_TYPE_ACK");
            } else if (type == 34) {
                processSearchResponse(packetData);

            } else if (type == 36) {
                processMissingSearchResponse(packetData);
            } else if (type == 38) {
                // Block and unblock replies go to contactHandler, and types 40 and 42 both reach
                // the same list handler.
                contactHandler.onBlockResponse(packetData);
            } else if (type == 44) {
                contactHandler.onUnblockResponse(packetData);
            } else if (type == 40) {
                contactHandler.onBlockListResponse(packetData);
            } else if (type == 42) {
                contactHandler.onBlockListResponse(packetData);
            } else if (type == 46) {
                // Types 46 and 48 share one handler, which receives the raw buffer.
                verificationManager.handleResponse(packetData);
            } else if (type == 48) {
                verificationManager.handleResponse(packetData);
            } else if (type == 97) {
                historyFetcher.processResponse(packetData);
            } else if (type == 99) {
                historyFetcher.processResponse(packetData);
            } else if (type == 111) {
                KeyResponseHandler.handleKeyResponse(packetData);
            } else if (type == 113) {
                privacyLogger.log("got SET_PRIVACY_STATUS callback");
                // A stored preference decides which privacy callback applies to this reply: 0
                // selects the picture handler and 1 the status handler.
                int requestType = AccountPreferences.getIntOrMinusOne("KEY_SENDING_CHANGE_REQUEST_FOR");
                privacyLogger.log("requestType = " + requestType);
                if (requestType == 0) {
                    ProfilePicturePrivacy.handleSetPrivacyCallback(packetData);
                } else if (requestType == 1) {
                    ProfileStatusPrivacy.handleSetPrivacyCallback(packetData);
                } else {
                    // Any other value, including a missing setting, gives the reply to both
                    // handlers.
                    ProfilePicturePrivacy.handleSetPrivacyCallback(packetData);
                    ProfileStatusPrivacy.handleSetPrivacyCallback(packetData);
                }
            }

        }
    }



    // Recovers the temporary PIN by XOR-ing the encrypted password with the nonce and the phone number
    private void decryptAndSavePin(){
        // The XOR key is the phone number from the latest reply, or the device's own number when
        // no phone attribute has arrived.
        byte[] secretKey;
        if (phoneNumber.isEmpty()) {
            secretKey = DialerService.getPhoneNumber().getBytes();
        } else {
            secretKey = phoneNumber.arr;
        }

        // First pass: XOR each byte with the nonce, repeated cyclically. For example, a cipher
        // byte of 0x35 with a nonce byte of 0x0F gives 0x3A.
        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] & 255);
            encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] ^ passwordNonce.arr[i % passwordNonce.length]);
        }
        // Second pass: XOR with the phone key, also cyclic. Continuing the example with the phone
        // byte '1' (0x31), 0x3A^0x31 gives a plain byte of 0x0B. The buffer is decoded in place,
        // so it holds the PIN afterwards.
        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] & 255);
            encryptedPassword.arr[i] = (byte) (encryptedPassword.arr[i] ^ secretKey[i % secretKey.length]);
        }

        String phone=phoneNumber.toString();
        String pin=encryptedPassword.toString();
        // The username and the "phone" preference, stored with a leading "+", are written only
        // when the reply carried a phone number.
        if (phone != null && phone.length() != 0) {
            UserSession.setUsername(phone);
            dialerService.prefs.edit().putString("phone", "+" + phone).commit();
        }
        // TEMP_PIN is always written. commit() saves it before this call returns, so later steps
        // such as registration can read it at once.
        dialerService.prefs.edit().putString("TEMP_PIN", pin).commit();
    }

    /**
     * Handles a signup reply, type 4. It walks the attributes and then reports success or failure
     * to the service depending on the status value.
     */
    private void processSignupAttributes(byte[] arr){
        // Parsing starts after the 4-byte header. The loop stops when pos reaches the length
        // field, or when fewer than four bytes remain for an attribute header.
        int pos = 4;
        int bodyLen = (255 & arr[3]) + ((arr[2] & 255) << 8);
        ByteArray err_desc = new ByteArray(500);
        ByteArray welcome_msg = new ByteArray(500);
        int status = -1;
        ByteArray user_name = new ByteArray(500);
        while (pos < bodyLen && pos + 4 <= arr.length) {
            int type = ((arr[pos] & 255) << 8) + (arr[pos + 1] & 255);
            pos += 2;
            int attLen = ((arr[pos] & 255) << 8) + (arr[pos + 1] & 255);
            pos += 2;
            // An attribute that claims more bytes than the buffer holds ends parsing. Attributes
            // read before it are still acted on.
            if (pos + attLen > arr.length) {
                break;
            }
            Log.d("SIPProvider", "processAutoSignUp: Attribute Type: " + type + " Attribute Length: " + attLen);
            // The status is read as exactly two bytes, and pos moves by 2 whatever attLen is.
            if (type == 3 && attLen > 0) {
                status = ((arr[pos] & 255) << 8) + (arr[pos + 1] & 255);
                pos += 2;
                Log.d("SIPProvider", "processAutoSignUp: got STATUS: " + status);

            } else if(type == 150 && attLen>0) {
                // Welcome text is collected in a 500-byte buffer and is used only on success.
                welcome_msg.append(arr, pos, attLen);
                pos += attLen;
                Log.d("SIPProvider", "processAutoSignUp: got WELCOME_MESSAGE: " + welcome_msg.toString());

            } else if(type == 154 && attLen>0) {
                user_name.append(arr, pos, attLen);
                pos += attLen;
                Log.d("SIPProvider", "processAutoSignUp: got NOTIFICATION_USER_NAME: " + user_name.toString());

            } else if(type == 25 && attLen>0) {
                err_desc.append(arr, pos, attLen);
                pos += attLen;
                Log.d("SIPProvider", "processAutoSignUp: got ERROR_DESCRIPTION: " + err_desc.toString());

            } else if(type == 151 && attLen>0) {
                // Only the value 1 enables IM; any other value, for example 0 or 2, disables it.
                int im_enable = ((arr[pos] & 255) << 8) + (arr[pos+1] & 255);
                pos+=2;

                // Two preferences are written: the first holds the enabled flag and the second
                // holds its inverse.
                dialerService.prefs.edit().putBoolean("IS_IM_ENABLED",im_enable==1).commit();

                boolean imDisabled=(im_enable != 1);

                dialerService.prefs.edit().putBoolean("is_singtel_user",imDisabled).commit();
                // The IM flag is copied into the shared STUN info, which is then serialized to a
                // private file so the setting survives restarts. A write failure is only printed.
                SIPProvider.getStunInfo().IM=!imDisabled;

                try {
                    ObjectOutputStream stunfile = new ObjectOutputStream(dialerService.openFileOutput("STUN_INFO.txt",Context.MODE_PRIVATE ));
                    stunfile.writeObject(SIPProvider.getStunInfo());
                    stunfile.close();
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Disabling IM deletes every row of both subscriber tables ("1=1" matches all
                // rows), then notifies observers of SUBSCRIBER_URI so that views reload.
                if (imDisabled) {


                    com.elvalio.itelmobiledialer.databaseentry.DataHelper dh = com.elvalio.itelmobiledialer.databaseentry.DataHelper.getInstance(DialerService.instance);
                    try {
                        dh.writableDatabase.delete("subscriber_lookup_table", "1=1", null);
                        dh.writableDatabase.delete("subscriber", "1=1", null);

                        dh.appContext.getContentResolver().notifyChange(com.elvalio.itelmobiledialer.databaseentry.DataHelper.SUBSCRIBER_URI,null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The dashboard broadcast goes out in both cases; its update_tabs extra tells
                // receivers whether IM is now disabled.
                Intent dashboardIntent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                dashboardIntent.putExtra("update_tabs",imDisabled);
                LocalBroadcastManager.getInstance(dialerService).sendBroadcast(dashboardIntent);

                Log.d("SIPProvider", "processAutoSignUp: got IM_ENABLE: " + im_enable);

            } else if(type == 152 && attLen>0) {
                int ft_enable = ((arr[pos] & 255) << 8) + (arr[pos+1] & 255);
                pos+=2;

                // A value of 1 enables file transfer; anything else stores false.
                this.dialerService.prefs.edit().putBoolean("IS_FILE_TRANSFER_ENABLED",ft_enable==1).commit();
                Log.d("SIPProvider", "processAutoSignUp: got FILE_TRANSFER_ENABLE: " + ft_enable);

            } else if(type == 5 && attLen>0) {
                // Each buffer is reset before appending, so a new value replaces the old one
                // instead of being added to it.
                passwordNonce.reset();
                passwordNonce.append(arr, pos, attLen);
                pos += attLen;
                Log.d("SIPProvider", "processAutoSignUp: got PASSWORD_NONCE: " + passwordNonce.toString());

            } else if(type == 1 && attLen>0) {
                phoneNumber.reset();
                phoneNumber.append(arr, pos, attLen);
                pos += attLen;
                Log.d("SIPProvider", "processAutoSignUp: got PHONE_NUMBER: " + phoneNumber.toString());

            } else if(type == 8 && attLen>0) {
                encryptedPassword.reset();
                encryptedPassword.append(arr, pos, attLen);
                pos += attLen;
                Log.d("SIPProvider", "processAutoSignUp: got ENCRYPTED_PASSWORD");


            } else {
                // Unknown types, and known types that arrive with zero length, are skipped by
                // their declared length.
                pos += attLen;
            }

        }

        // Success needs a status of exactly 1. A reply without a status attribute keeps -1 and
        // takes the failure branch.
        if(status==1){
            // The PIN is decoded before onSignupSuccess, so the success handling can rely on
            // TEMP_PIN already being stored.
            if (!encryptedPassword.isEmpty()) {
                decryptAndSavePin();
            }

            dialerService.onSignupSuccess();

            if (! welcome_msg.isEmpty()) {
                String name=user_name.toString();
                String msg=welcome_msg.toString();
                // The notification is posted to the service's handler, so it runs on that
                // handler's thread rather than the network thread. The name may be empty when no
                // user-name attribute arrived.
                dialerService.serviceHandler.post(new Runnable() {
                    public void run() {
                        dialerService.generateWelcomeNotification(msg,name);
                    }
                });
            }
        } else {

            // A failure with a description goes to onSignupFailed. Without one, only a
            // "requesttype" = "unsuccessful" broadcast is sent.
            if (!err_desc.isEmpty()) {
                dialerService.onSignupFailed(err_desc.toString());
            } else {
                dialerService.broadcastSignupExtra("requesttype", "unsuccessful");
            }
        }
    }

    /**
     * Handles a password reply, type 5. It stores the nonce, phone and encrypted password, reports
     * any error, and completes signup when a password arrived.
     */
    private void processPasswordResponse(byte[] arr){
        int pos = 4;
        int len = (255 & arr[3]) + ((arr[2] & 255) << 8);

        // The buffer is cleared first, so success below fires only when this reply itself carried
        // an encrypted password.
        encryptedPassword.reset();

        ByteArray err_desc = new ByteArray(500);

        while (pos < len && pos + 4 <= arr.length) {
            int type = ((arr[pos] & 255) << 8) + (arr[pos + 1] & 255);
            pos += 2;
            int attLen = ((arr[pos] & 255) << 8) + (arr[pos + 1] & 255);
            pos += 2;
            if (pos + attLen > arr.length) {
                break;
            }
            if (SIPProvider.debugEnabled) {
                Log.i("SIPProvider", "type: " + type + " lenght: " + attLen);
            }
            // The status is only logged. The continue skips the shared pos += attLen because its
            // two bytes are already consumed.
            if(type == 3 && attLen >0){
                int status = ((arr[pos] & 255) << 8) + (arr[pos+1] & 255);
                pos+=2;
                Log.d("SIPProvider", "processAutoSignUp: got SIGN_UP_STATUS: " + status);
                continue;
            }
            // Every nonce attribute also broadcasts "sms_ack" to the signup screens.
            if(type == 5 && attLen >0){
                Log.d("SIPProvider", "processAutoSignUp: got PASSWORD_NONCE");
                dialerService.broadcastSignupExtra("requesttype","sms_ack");
                passwordNonce.reset();
                passwordNonce.append(arr, pos, attLen);
            } else if(type == 8 && attLen >0){
                Log.d("SIPProvider", "processAutoSignUp: got ENCRYPTED_PASSWORD");
                encryptedPassword.reset();
                encryptedPassword.append(arr, pos, attLen);
            } else if(type == 1 && attLen >0){
                Log.d("SIPProvider", "processAutoSignUp: got PHONE_NUMBER");
                phoneNumber.reset();
                phoneNumber.append(arr, pos, attLen);
            }  else if(type == 25 && attLen >0){
                err_desc.reset();
                err_desc.append(arr, pos, attLen);
                Log.d("SIPProvider", "processAutoSignUp: got ERROR_DESCRIPTION: "+err_desc.toString());
            }
            // Shared advance past the value for every attribute type except status.
            pos += attLen;
        }
        // An error and a password can arrive in the same reply; in that case failure is reported
        // first and success follows.
        if(!err_desc.isEmpty())
            dialerService.onSignupFailed(err_desc.toString());
        // The order matters: the PIN is stored, the service is told, and only then does SIP
        // registration start, so registration can use the new PIN.
        if(! encryptedPassword.isEmpty()){
            decryptAndSavePin();
            dialerService.onSignupSuccess();
            sipProvider.startRegistration();
        }
    }

    /**
     * Parses one packet of a paged directory search reply (type 34). It adds new contacts to
     * searchState, marks the packet as received and broadcasts the updated state.
     */
    private void processSearchResponse(byte[] arr){
        int bodyLen=(((arr[2] & 255) << 8)  + (arr[3] & 255));
        int pos=4;
        int att_type = -1, att_len;
        // A packet without a sequence attribute is treated as packet 1.
        int sequenceNumber=1;
        String number = null;
        String name = null;
        String designation = null;
        String office = null;
        String temp_pin = null;
        ByteArray value;

        while (pos<bodyLen && pos + 4 <= arr.length){
            att_type =((arr[pos] & 255) << 8)+(arr[pos+1] & 255);
            pos+=2;
            att_len =((arr[pos] & 255) << 8)+(arr[pos+1] & 255);
            pos+=2;
            Log.v("SignupManager","attributeType: "+att_type+" attributeLength: "+att_len);
            if (pos + att_len > arr.length) {
                break;
            }


            if(att_type ==23 && att_len >0){

                // Only the first packet that carries a count sets totalPackets and allocates
                // receivedPackets; counts in later packets are ignored.
                int packetCount=((arr[pos] & 255) << 8) + (arr[pos+1] & 255);
                pos+=2;
                if(!searchState.initialized) {
                    searchState.totalPackets = packetCount;
                    searchState.initialized = true;
                    if(searchState.receivedPackets ==null) {
                        searchState.receivedPackets =new boolean[searchState.totalPackets];
                    }
                }
                Log.v("SignupManager","TOTAL PACKET COUNT: "+packetCount);
            }  else if(att_type ==24 && att_len >0){
                // lastSequence keeps the highest sequence number seen: after 3 and then 2 arrive,
                // it stays 3.
                sequenceNumber=((arr[pos] & 255) << 8) + (arr[pos+1] & 255);
                pos+=2;
                synchronized (searchState.lock){
                    if(searchState.lastSequence < sequenceNumber){
                        searchState.lastSequence = sequenceNumber;
                    }
                }

                Log.v("SignupManager","CURRENT PACKET SEQ: "+sequenceNumber);
            }
            else if(att_type ==1){
                // Values are copied from the buffer at pos. The name and designation are trimmed,
                // while the number and office are kept as sent.
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                number = value.toString();
                Log.v("SignupManager","PHONE_NUMBER: "+number+" "+(number==null));
            }  else if(att_type ==20){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                name=value.toString().trim();
                Log.v("SignupManager","NAME: "+name+" "+(name==null));
            }  else if(att_type ==21){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                designation=value.toString().trim();
                Log.v("SignupManager","DESIGNATION: "+designation+" "+(designation==null));
            }  else if(att_type ==22){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                office = value.toString();
                Log.v("SignupManager","OFFICE_NAME: "+office+" "+(office==null));

            }else if(att_type ==40){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                temp_pin = value.toString();
                // PIN values also go into the static actualPins, even when their record later
                // turns out to be a duplicate.
                actualPins.add(temp_pin);
                Log.v("SignupManager","ACTUAL_PIN received: "+(temp_pin==null));

            } else{
                pos+=att_len;
            }
            // A record is complete once a non-blank number and a name have both been seen, in
            // either order. Optional fields count only if they came first. For the order number,
            // designation, name, office, the first contact gets the designation, and the office is
            // carried over to the next contact.
            if(number !=null && name!=null && number.trim().length() !=0){
                ContactEntry searchContactEntry=new ContactEntry("",number,name,designation,
                        office,temp_pin,"","");

                // Duplicates are detected through ContactEntry equality. Records whose name or
                // number is the literal text "null" are dropped.
                if(!searchState.contacts.contains(searchContactEntry) && !name.equals("null") && !number.equals("null")){
                    Log.v("SignupManager","Creating search contactEntry");
                    searchState.contacts.add(searchContactEntry);
                }
                // All fields are cleared so that nothing leaks into the next record.
                number = null;
                name = null;
                designation = null;
                office = null;
                temp_pin = null;
            }
        }

        synchronized (searchState.lock){
            // A count of 0 means no count attribute was received, or the server sent 0. The search
            // is then treated as a single reply: the results are published and the retry task is
            // stopped.
            if(searchState.totalPackets ==0){
                if (SIPProvider.debugEnabled){
                    Log.d("Signup","Creating contact from search result gcm");
                }
                DirectorySearchContactSelectionFragment.searchResults.addAll(searchState.contacts);

                retryTask.running=false;
                searchThread.interrupt();
            }else if(searchState.receivedPackets != null && searchState.receivedPackets.length >0) {
                // Only an in-range sequence number that is not yet marked is counted, so repeated
                // or out-of-range packets never raise receivedCount. For example, with 3 packets,
                // sequence 2 sets index 1.
                if(sequenceNumber >= 1 && sequenceNumber <= searchState.receivedPackets.length
                        && !searchState.receivedPackets[sequenceNumber - 1]) {
                    searchState.receivedPackets[sequenceNumber - 1] = true;
                    Collections.sort(searchState.contacts,contactComparator);

                    searchState.receivedCount++;

                    // When the last missing packet arrives, the contacts are published and
                    // retrying stops. Otherwise running stays true, and the interrupt restarts the
                    // retry rounds.
                    if(searchState.receivedCount == searchState.totalPackets) {
                        retryTask.running=false;
                        DirectorySearchContactSelectionFragment.searchResults.addAll(searchState.contacts);
                    }else {
                        retryTask.running = true;
                    }
                    searchThread.interrupt();
                }
            }
        }

        // The shared result list is sorted by number after every packet, including packets that
        // were ignored.
        Collections.sort(DirectorySearchContactSelectionFragment.searchResults,contactComparator);

        // The whole searchState is broadcast after every packet, so the screen can show partial
        // results.
        Intent searchResultIntent = new Intent("DIRECTORY_SEARCH_INTENT_FILTER");
        searchResultIntent.putExtra("update_search_result",searchState);
        LocalBroadcastManager.getInstance(dialerService).sendBroadcast(searchResultIntent);

    }

    /**
     * Handles a re-sent search packet (type 36), which arrives after a request from
     * buildMissingPacketRequest. It uses the same record and completion rules as
     * processSearchResponse, but the sequence number comes in attribute 33.
     */
    private void processMissingSearchResponse(byte[] arr){
        // Such replies are ignored until a first search reply has set the packet count.
        if(!searchState.initialized){
            return;
        }

        int bodyLen=(((arr[2] & 255) << 8)  + (arr[3] & 255));
        int pos=4;
        int att_type = -1, att_len;
        int sequenceNumber=1;
        String number = null;
        String name = null;
        String designation = null;
        String office = null;
        String temp_pin = null;
        ByteArray value;

        while (pos<bodyLen && pos + 4 <= arr.length){
            att_type =((arr[pos] & 255) << 8)+(arr[pos+1] & 255);
            pos+=2;
            att_len =((arr[pos] & 255) << 8)+(arr[pos+1] & 255);
            pos+=2;
            Log.v("SignupManager","attributeType: "+att_type+" attributeLength: "+att_len);
            if (pos + att_len > arr.length) {
                break;
            }

            if(att_type ==33 && att_len >0){
                // Attribute 33 matches the type that buildMissingPacketRequest uses for the
                // requested sequence number.
                sequenceNumber=((arr[pos] & 255) << 8) + (arr[pos+1] & 255);
                pos+=2;
                synchronized (searchState.lock){
                    if(searchState.lastSequence < sequenceNumber){
                        searchState.lastSequence = sequenceNumber;
                    }
                }
                Log.v("SignupManager","Missing PACKET SEQ: "+sequenceNumber);
            }
            else if(att_type ==1){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                number = value.toString();
                Log.v("SignupManager","Missing PHONE_NUMBER: "+number+" "+(number==null));

            }  else if(att_type ==20){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                name=value.toString().trim();
                Log.v("SignupManager","Missing NAME: "+name+" "+(name==null));

            }  else if(att_type ==21){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                designation=value.toString().trim();
                Log.v("SignupManager","Missing DESIGNATION: "+designation+" "+(designation==null));

            }  else if(att_type ==22){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                office = value.toString();
                Log.v("SignupManager","Missing OFFICE_NAME: "+office+" "+(office==null));
            }  else if(att_type ==40){
                value = new ByteArray(arr,pos, att_len);
                pos +=att_len;
                temp_pin = value.toString();
                actualPins.add(temp_pin);
                Log.v("SignupManager","Missing ACTUAL_PIN received: "+(temp_pin==null));
            } else{
                pos+=att_len;
            }


            // Unlike the first-pass parser, this one does not require the number to be non-blank;
            // any non-null number together with a name completes a record.
            if(number !=null && name!=null){
                ContactEntry searchContactEntry=new ContactEntry("",number,name,designation,
                        office,temp_pin,"","");

                if(!searchState.contacts.contains(searchContactEntry) && !name.equals("null") && !number.equals("null")){
                    Log.v("SignupManager","Creating missing search contactEntry");
                    searchState.contacts.add(searchContactEntry);
                }
                number = null;
                name = null;
                designation = null;
                office = null;
                temp_pin = null;
            }
        }

        // Same completion bookkeeping as in processSearchResponse, under the same lock.
        synchronized (searchState.lock){
            if(searchState.totalPackets ==0){
                DirectorySearchContactSelectionFragment.searchResults.addAll(searchState.contacts);

                retryTask.running=false;
                searchThread.interrupt();
            }else if(searchState.receivedPackets != null && searchState.receivedPackets.length >0) {
                if(sequenceNumber >= 1 && sequenceNumber <= searchState.receivedPackets.length
                        && !searchState.receivedPackets[sequenceNumber - 1]) {
                    searchState.receivedPackets[sequenceNumber - 1] = true;

                    Collections.sort(searchState.contacts,contactComparator);

                    searchState.receivedCount++;
                    if(searchState.receivedCount == searchState.totalPackets) {
                        retryTask.running=false;

                        DirectorySearchContactSelectionFragment.searchResults.addAll(searchState.contacts);
                    }else {
                        retryTask.running = true;
                    }
                    searchThread.interrupt();
                }
            }
        }

        Collections.sort(DirectorySearchContactSelectionFragment.searchResults,contactComparator);

        Intent searchResultIntent = new Intent("DIRECTORY_SEARCH_INTENT_FILTER");
        searchResultIntent.putExtra("update_search_result",searchState);
        LocalBroadcastManager.getInstance(dialerService).sendBroadcast(searchResultIntent);

    }

    // ------------------------------------------ Building packet for different operations-----------------------------------------------------

    public void buildPacket( int type, String data) {
        // Any exception, including running past the fixed 1000-byte buffer, is caught and printed,
        // and in that case nothing is sent.
        try {
            byte[] msgData;
            // Attributes start at offset 4, after the type and length header.
            int index = 4;
            int len = 0;
            int packetLength = 0;
            byte[] packetData = new byte[1000];

            // Type 100 builds a signup request (message type 1). It holds an optional phone
            // attribute followed by signup info, an optional flag, a fixed 2-byte attribute 11,
            // the signup key and the client version.
            if (type == 100 ) {
                msgData = (dialerService.getSignupInfo()).getBytes();
                byte[] phoneBytes = DialerService.getPhoneNumber().getBytes();
                int index2;
                Log.d("Signup", "buildPacketForSignUp");
                packetData[0] = 0;
                packetData[1] = 1;

                // When the STUN info lists signup numbers, both static flags are set and stay set.
                if (SIPProvider.getStunInfo().signupNumbers.size()>0){
                    signupNumbersFound=true;
                    signupActive=true;
                }
                // The phone number (attribute 1) is included only when no signup numbers were
                // found. Its length field uses a single byte.
                if (!signupNumbersFound) {
                    packetData[4] = (byte) ((1 & 65280) >> 8);
                    packetData[5] = (byte) (1 & 255);
                    packetData[6] = 0;
                    packetData[7] = (byte) phoneBytes.length;

                    index = 8;
                    for (index2 = 0; index2 < phoneBytes.length; index2++) {
                        packetData[index] = phoneBytes[index2];
                        index++;
                    }
                }

                // Attribute 4 carries the service's signup info. Its high length byte is always 0,
                // so the value must fit in 255 bytes.
                packetData[index++] = 0;
                packetData[index++] = (byte) 4;
                packetData[index++] = 0;
                packetData[index++] = (byte) msgData.length;

                for (index2 = 0; index2 < msgData.length; index2++) {
                    packetData[index] = msgData[index2];
                    index++;
                }
                // Attribute 7 has a one-byte value of 1; the (1&0) expression writes the high
                // length byte as 0.
                if(signupActive || forceSignup){
                    packetData[index++]=0;
                    packetData[index++]=(byte)7;
                    packetData[index++]=(byte)(1&0);
                    packetData[index++]=(byte)(1);
                    packetData[index++]=(byte)1;
                }

                packetData[index++] = 0;
                packetData[index++] = (byte) 11;
                packetData[index++] = 0;
                packetData[index++] = (byte) 2;
                packetData[index++] = (byte) 56;
                packetData[index++] = 0;
                packetData[index++] = 0;
                // The signup key length is written as a full 16-bit value, high byte first.
                packetData[index++] = (byte) 9;
                packetData[index++] = (byte) (sipProvider.signupKey.length >> 8 & 255);
                packetData[index++] = (byte) (sipProvider.signupKey.length & 255);
                for (index2 = 0; index2 < sipProvider.signupKey.length; index2++) {
                    packetData[index] = sipProvider.signupKey.charAt(index2);
                    index++;
                }

                ByteArray ver = new ByteArray(SIPProvider.getVersion());
                // The version attribute's type is formed from the two bytes 0x90 and 0x11, and its
                // length is 16-bit.
                packetData[index++] = (byte) 0x90;
                packetData[index++] = (byte) 0x11;
                packetData[index++] = (byte) (ver.length >> 8 & 255);
                packetData[index++] = (byte) (ver.length & 255);
                for (index2 = 0; index2 < ver.length ; index2++) {
                    packetData[index] = ver.charAt(index2);
                    index++;
                }

                // The length field excludes the 4-byte header: if index ends at 74, len is 70 and
                // the bytes written are 0x00 and 0x46.
                len = index - 4;
                packetData[2] = (byte) (len >> 8 & 255);
                packetData[3] = (byte) (len & 255);
                packetLength = index;

            } else if (type == 101) {
                // Type 101 builds a verification request (message type 3). It sends the phone
                // number and, once a nonce has been received, the nonce (attribute 5) and an
                // encoded value (attribute 6).
                byte[] phoneBytes = DialerService.getPhoneNumber().getBytes();
                data.getBytes();
                Log.d("Signup", "buildPacketForRegistrationVerification");
                packetData[0] = 0;
                packetData[1] = 3;
                packetData[4] = (byte) ((1 & 65280) >> 8);
                packetData[5] = (byte) (1 & 255);
                packetData[6] = 0;
                packetData[7] = (byte) phoneBytes.length;

                index = 8;
                for (int index2 = 0; index2 < phoneBytes.length ; index2++) {
                    packetData[index] = phoneBytes[index2];
                    index++;
                }

                if(!passwordNonce.isEmpty()) {

                    packetData[index++] = 0;
                    packetData[index++] = (byte) 5;
                    packetData[index++] = 0;
                    packetData[index++] = (byte) passwordNonce.length;

                    for (int i = 0; i < passwordNonce.length; i++) {
                        packetData[index] = passwordNonce.charAt(i);
                        index++;
                    }

                    // The encoded value is computed by ByteArrayUtil.encode over the nonce, the
                    // hash key and the caller's data, concatenated in that order.
                    ByteArray encrypted = new ByteArray(100);
                    ByteArray input_array1 = new ByteArray();
                    input_array1.append(passwordNonce).append(DialerService.getHashKey()).append(data);
                    ByteArrayUtil.encode(encrypted, input_array1);

                    packetData[index++] = 0;
                    packetData[index++] = (byte) 6;
                    packetData[index++] = 0;
                    packetData[index++] = (byte) encrypted.length;

                    for (int i = 0; i < encrypted.length; i++) {
                        packetData[index] = encrypted.charAt(i);
                        index++;
                    }
                }

                len = index - 4;
                packetData[2] = (byte) (len >> 8 & 255);
                packetData[3] = (byte) (len & 255);
                packetLength = index;

            } else if (type == 102) {
                // Type 102 builds a call-back request (message type 2) that holds only the phone
                // attribute.
                byte[] phoneBytes = DialerService.getPhoneNumber().getBytes();
                Log.d("Signup", "buildPacketForVoiceCall");
                packetData[0] = 0;
                packetData[1] = 2;

                packetData[2] = (byte) (((phoneBytes.length + 4) & 0) >> 8);

                // The body length is the phone length plus its 4-byte attribute header: an 11-byte
                // number gives 15.
                packetData[3] = (byte) ((phoneBytes.length + 4) & 255);

                packetData[4] = (byte) (((1 & 65280) >> 8));
                packetData[5] = (byte) (1 & 255);

                packetData[6] = 0;
                packetData[7] = (byte) phoneBytes.length;

                index = 8;
                for (int i = 0; i < phoneBytes.length ; i++) {
                    packetData[index] = phoneBytes[i];
                    index++;
                }
                packetLength = index;
            }
            Log.i("Signup", "Sending signup packet to : " + sipProvider.signupServerAddress + " Data length: " + packetLength);
            // The packet is sent only when the server address is known; otherwise it is silently
            // dropped.
            if (sipProvider.signupServerAddress != null) {
                Log.i("Signup", "Sending signup packet");
                DatagramPacket sendPack = new DatagramPacket(packetData, packetLength);
                sendPack.setSocketAddress(sipProvider.signupServerAddress);
                sipProvider.sendPacket(sendPack);
            }
        } catch (Exception e) {
            System.out.println("error to send signup packet:" + e);
        }
    }
    /**
     * Builds a search request (message type 33) into the caller's buffer and returns the total
     * length. An empty query gives only the 4-byte header.
     */
    public static int buildSearchPacket(byte[] request_body,String query_name){
        int packetLength=4;
        request_body[0]=0;
        request_body[1]=(byte)33;

        if (query_name.length() > 0) {
            request_body[4] = 0;
            request_body[5] = (byte) 20;
            byte[] phoneBytes = query_name.getBytes();
            request_body[6] = 0;
            packetLength = 8;
            // The query goes in attribute 20. Its high length byte is always 0, so the query must
            // fit in 255 bytes.
            request_body[7] = (byte) phoneBytes.length;
            for (int i = 0; i < phoneBytes.length; i++) {
                request_body[packetLength] = phoneBytes[i];
                packetLength++;
            }
        }

        // Unlike buildPacket, the length field here includes the header: the query "ann" gives 11,
        // written as 0x00 and 0x0B.
        request_body[2]=(byte)((packetLength >>8)&255);
        request_body[3]=(byte)(packetLength);
        return packetLength;
    }
    /**
     * Builds a request for one missing search packet (message type 35): attribute 20 holds the
     * session id, then attribute 33 holds a 2-byte sequence number. Session "abc" with sequence 2
     * gives 17 bytes.
     */
    public static int buildMissingPacketRequest(byte[] request_body,String session_id,int missing_packets){
        int packetLength=4;
        request_body[0]=0;
        request_body[1]=(byte)35;

        if (session_id.length() > 0) {
            request_body[4] = 0;
            request_body[5] = (byte) 20;
            byte[] phoneBytes = session_id.getBytes();
            request_body[6] = 0;
            request_body[7] = (byte) phoneBytes.length;
            packetLength = 8;
            for (int i = 0; i < phoneBytes.length; i++) {
                request_body[packetLength] = phoneBytes[i];
                packetLength++;
            }
        }

        // Attribute 33 always has a 2-byte value, so sequence numbers above 65535 lose their upper
        // bits.
        request_body[packetLength++] = 0;
        request_body[packetLength++] = (byte) 33;
        request_body[packetLength++] = 0;
        request_body[packetLength++] = (byte) 2;

        // sequence number is written high byte first, as in the replies
        request_body[packetLength++] = (byte) ((missing_packets >> 8) & 255);
        request_body[packetLength++] = (byte) (missing_packets & 255);

        // As in buildSearchPacket, the length field includes the 4-byte header.
        request_body[2]=(byte)((packetLength >>8)&255);
        request_body[3]=(byte)(packetLength);
        return packetLength;
    }

    // ------------------------------------------ Helper classes to facilitate async search attempt -----------------------------------------------------

    public final class SearchRetryTask implements Runnable {
        /**
         * Cleared by the search handlers once every packet has arrived, which ends the loop after
         * its next wake-up.
         */
        public boolean running = true;
        long requestToken;

        /**
         * Creating a task overwrites the shared searchRequestId, which makes any earlier task
         * stale.
         */
        public SearchRetryTask(long requestToken) {
            this.requestToken = requestToken;
            searchRequestId = requestToken;
        }

        @Override
        public final void run() {
            // The flag is set to true again at start, so a task created after an earlier search
            // finished still runs.
            running = true;
            int retry_counter=0;
            boolean validRequest=true;
            // Runs at most five rounds, each after a two-second sleep; an interrupt resets the
            // count to zero.
            while(validRequest && retry_counter < 5 && running){
                try {
                    Thread.sleep(2000);
                    // A newer search has replaced this one, so the task exits without its final
                    // broadcast.
                    if(requestToken != searchRequestId) {
                        validRequest = false;
                        break;
                    }
                    // With no packet count yet, the whole search is sent again using sessionId as
                    // the query. The task stops early when there is no network.
                    if(searchState.receivedPackets==null){
                        retry_counter++;
                        if(!NetworkUtil.isNetworkAvailable(dialerService)) {
                            validRequest = false;
                            break;
                        }

                        byte[] request_body = new byte[1000];
                        int request_body_length = SignupManager.buildSearchPacket(request_body, sessionId);
                        DatagramPacket packet = new DatagramPacket(request_body, request_body_length);
                        packet.setSocketAddress(sipProvider.signupServerAddress);
                        sipProvider.sendPacket(packet);
                        continue;
                    }
                    SearchContactUtil state = searchState;
                    // Collects the 1-based sequence numbers still missing: with 4 packets marked
                    // [true, false, true, false], it requests 2 and 4.
                    ArrayList<Integer> missing_packets = new ArrayList<>();
                    for (int i = 0; i < state.totalPackets; i++) {
                        if (!state.receivedPackets[i]) {
                            missing_packets.add(i + 1);
                        }
                    }
                    if(missing_packets.size() >0){
                        long waitCounter;
                        for(Integer pkt_seq : missing_packets){

                            // Spins until at least 20 ms of wall time have passed before each
                            // request, spacing the datagrams apart.
                            waitCounter=System.currentTimeMillis();
                            while((System.currentTimeMillis()-waitCounter )<=20);

                            // A failed send is printed, and the loop goes on to the next missing
                            // packet.
                            try {
                                Log.v("searchContactFlag","sending missing makeRequest for "+pkt_seq);
                                byte[] request_body = new byte[1000];
                                int request_body_length = buildMissingPacketRequest(request_body, sessionId, pkt_seq);
                                DatagramPacket packet = new DatagramPacket(request_body, request_body_length);

                                packet.setSocketAddress(sipProvider.signupServerAddress);
                                sipProvider.sendPacket(packet);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // One round counts as a single retry, however many requests it sent.
                        retry_counter++;
                    } else {
                        // Nothing is missing, so the loop ends. Because running may still be true,
                        // the final broadcast can still go out.
                        validRequest =false;
                        break;
                    }

                } catch (InterruptedException e) {
                    // The interrupt comes from a search handler when a packet arrives, so each new
                    // packet gives the task a fresh set of five rounds.
                    e.printStackTrace();
                    retry_counter = 0;
                    validRequest = true;
                } catch (Exception e){
                    // Other errors, such as a null server address, are printed, and the loop tries
                    // again next round.
                    e.printStackTrace();
                }
            }

            // Broadcasts only if the search did not complete and no newer search replaced this
            // one, so the screen learns that retrying has ended.
            if(running && requestToken == searchRequestId) {
                Intent searchResultIntent = new Intent("DIRECTORY_SEARCH_INTENT_FILTER");
                searchResultIntent.putExtra("update_search_result",searchState);
                LocalBroadcastManager.getInstance(dialerService).sendBroadcast(searchResultIntent);
            }

        }
    }



}
