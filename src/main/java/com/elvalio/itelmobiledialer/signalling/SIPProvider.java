/*
 * getInstance makes one provider per DialerService; start opens the UDP socket on a free port and
 * a receiver thread that alternates a receive of at most 100 ms with onTimer, so INVITE and
 * MESSAGE resends, hold changes and the duration display all run on that thread. Outgoing traffic
 * funnels through send (SIP: the stream when connectStream has one, else UDP to switchAddress) and
 * transmit, which moves any call made on the main thread to the single outgoing executor. Much
 * call state is static (callState, callId, the tags) and shared with DialerService, which sets
 * callState to INVITE so that the next tick places the call. start must precede registration, and
 * reset is shutdown(true) then start with new registration and subscription threads, because a
 * Java thread runs only once.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.CallEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.e2eencryption.EncryptionKeys;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.e2eencryption.PublicKeyBroadcaster;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;
import com.elvalio.itelmobiledialer.filetransfer.IpAddress;
import com.elvalio.itelmobiledialer.media.CallRecorder;
import com.elvalio.itelmobiledialer.media.DtmfSender;
import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageSender;
import com.elvalio.itelmobiledialer.processor.SignupManager;
import com.elvalio.itelmobiledialer.processor.SmsHandler;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ImageHashUpdater;
import com.elvalio.itelmobiledialer.service.PendingMessageNotification;
import com.elvalio.itelmobiledialer.service.RateAppRunnable;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DateFormatter;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * The app's signalling client. It owns one UDP socket that talks SIP to the switch named by
 * StunInfo and the binary TLV protocol to the operator server named by the preferences
 * "operator_server_host" / "operator_server_port" (defaults in res/values/config.xml; "server_url"
 * names the HTTP side, else DialerService's own default), and one
 * receiving thread that tells the two apart and dispatches them: TLV replies to SmsHandler, to
 * its own switch query, or to SignupManager; SIP requests and responses to the jobs below, which
 * report back through DialerService's callbacks.
 * <p>
 * SIP jobs: REGISTER with RFC 2617 digest, kept fresh by SipRegistrationThread; MESSAGE out and
 * in (stored in the messages / group_messages tables, 200 OK = delivered); UPDATE in for typing
 * (Event: IM, X-Status: typing), seen receipts and group updates (newMessaging.MessageSender
 * sends them) and wake-ups; presence with PUBLISH, SUBSCRIBE (SubscriptionQueue) and NOTIFY;
 * calls: INVITE with SDP when DialerService sets callState INVITE, 100/180/200/ACK/BYE/CANCEL
 * both ways, re-INVITE for audio/video switches, REFER, and the call-forwarding INFO requests
 * (InCallRetransmissionThread resends those). A connected call's audio (RTP) runs on
 * mediaReceiver and audioSender from startMedia to stopMedia.
 */
public final class SIPProvider {

    /** Seconds a registration is asked for. */
    public static final int REGISTRATION_EXPIRES = 60;
    /** Seconds a presence subscription or publication is asked for. */
    static final int SUBSCRIPTION_EXPIRES = 3600;
    /**
     * The StunInfo object is stored with Java serialization in this app-private file: read in the
     * constructor, written after each usable switch reply.
     */
    private static final String STUN_INFO_FILE = "STUN_INFO.txt";
    /** Header of requests that one message sends to several users; the switch relays to each. */
    private static final String FAN_OUT_HEADER = "X-iTelSwitchPlusAdditionalToList";
    /**
     * Message types written in the first two bytes of a TLV packet; replies of the second type go
     * to onSwitchReply, not to SignupManager.
     */
    private static final int TLV_SWITCH_QUERY = 0x0201;
    private static final int TLV_SWITCH_REPLY = 0x0202;
    /**
     * One shared generator for tags, branches, Call-IDs and the digest cnonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Where a balance shown to the user came from. */
    public enum BalanceSource {
        BALANCE_SERVER, OTHERS
    }

    /** Told how the current call goes; the call screen may set its own, the default broadcasts. */
    public interface CallListener {
        void setCallStatusText(String text);

        void onCallConnected(DialerService.CallConnectedFrom from);
    }

    /**
     * Replaced when getInstance sees another service, and cleared only by a final shutdown
     * (restart false).
     */
    private static SIPProvider instance;
    /**
     * Static and shared by every provider; loadStunInfo may swap the whole object, so callers
     * should fetch it through getStunInfo each time.
     */
    private static StunInfo stunInfo;

    /** True from start() until shutdown. */
    public static volatile boolean started = false;
    /** True while the switch holds a registration for this user. */
    public static volatile boolean registered = false;
    /** True once the contacts' presence has been subscribed to since the last registration. */
    public static volatile boolean subscribed = false;
    /** The provider's threads keep running while this is true. */
    public static volatile boolean active = false;
    /** True while signalling goes over TLS instead of UDP. */
    public static volatile boolean tlsActive = false;
    public static volatile boolean callInProgress = false;
    /**
     * Set by other code; during a connected call onTimer compares it with holdSent and sends a
     * hold or resume re-INVITE when they differ.
     */
    public static volatile boolean onHold = false;
    /**
     * Cleared by stopRecording and by endCall.
     */
    public static volatile boolean recording = false;
    public static volatile boolean paidCall = false;
    public static volatile boolean rateQueryEnabled = false;
    /** Logs every datagram when set. */
    public static boolean debugEnabled = false;
    /** 0 audio, 1 video. */
    public static volatile int callType = 0;
    /** Set by the command senders before sendCommand; sent along with the command. */
    public static volatile int commandType = 0;
    /**
     * Counts INVITEs placed, one per sendInvite.
     */
    public static int inviteAttempts = 0;
    /**
     * INVITE challenges are answered only while this is below 2.
     */
    public static int authAttempts = 0;
    /** forwardingRequest values; a query is 1. */
    public static final int forwardingAddOrChange = 2;
    public static final int forwardingDisable = 3;
    /**
     * Volatile: DialerService sets INVITE or other states while the receiver thread reads it on
     * every tick.
     */
    public static volatile CallState callState = CallState.READY;
    public static CallEntry currentCallEntry;
    public static volatile String recordFilePath;
    /** Call-ID of the current call, and its tags: fromTag is this side's, toTag the other's. */
    public static final ByteArray callId = new ByteArray(100);
    public static final ByteArray fromTag = new ByteArray(40);
    public static final ByteArray toTag = new ByteArray(60);
    /** Video codec of the current (or next) video call. */
    private static volatile String videoCodec = "H264";

    public final DialerService dialerService;
    public final ByteArray userName = new ByteArray(40);
    /**
     * Nine random digits drawn once per provider; the From tag of REGISTER, PUBLISH, SUBSCRIBE and
     * file INVITEs, and the To tag respond adds when no other is given.
     */
    public final ByteArray localTag = new ByteArray(20);
    public final ByteArray displayName = new ByteArray(60);
    /**
     * Application name, '/', version code, as the constructor builds it.
     */
    public final ByteArray userAgent = new ByteArray(60);
    /**
     * Filled by readDeviceId; empty when the device id cannot be read.
     */
    public final ByteArray imei = new ByteArray(30);
    /** Branch of the current INVITE (a REFER may replace it when regenerateBranch is set). */
    public final ByteArray branch = new ByteArray(60);
    /** The other party of the current call, as dialled or as its From names it. */
    public final ByteArray remoteUser = new ByteArray(40);
    public final ByteArray remoteNumber = new ByteArray(40);
    /** The INVITE (incoming) or 200 OK (outgoing) that set up the current call. */
    public ByteArray callMessage;
    /** The incoming INVITE waiting to be answered, null when none rings. */
    public volatile ByteArray pendingInvite;
    /** The INVITE sent for the current outgoing call, empty until it is sent. */
    public final ByteArray inviteBuffer = new ByteArray(2000);
    /** Authorization / Proxy-Authorization line for the current INVITE, empty without a challenge. */
    public final ByteArray authHeader = new ByteArray(300);
    public final ByteArray proxyAuthHeader = new ByteArray(300);
    /** Route lines for in-call requests, from the 200 OK's Record-Route. */
    public final ByteArray routeHeader = new ByteArray(300);
    /** Key sent with sign-up requests: the operator code. */
    public final ByteArray signupKey = new ByteArray(20);
    public ByteArray lastIpAddress;
    public String localIp = "127.0.0.1";
    public int localPort;
    public DatagramSocket socket;
    /**
     * null until the switch is known; send drops SIP messages while it is null.
     */
    public SocketAddress switchAddress;
    /** The operator server, for TLV requests; the sign-up server is the same one. */
    public SocketAddress serverAddress;
    public SocketAddress signupServerAddress;
    /**
     * Shared by every request built through nextCseq; it is pre-incremented, so the first number
     * sent is 2.
     */
    public int cseq = 1;
    /**
     * 0 means no INVITE is out; sendInvite takes a new number only then, and endCall sets it back
     * to 0.
     */
    public int inviteCseq;
    /**
     * Used in the outgoing call's Call-ID and in the SDP o= line.
     */
    public int callCounter;
    /** Final response code of the current call's INVITE, 0 while none has come. */
    public int responseCode;
    /**
     * Counter of sendCallSwitchUpdate's INFO requests, kept apart from cseq.
     */
    public int infoCSeq = 1;
    public int wakeUpCSeq = 1;
    public int typingCSeq = 1;
    public int forwardingCSeq = 1;
    /** Which forwarding request is out: 1 query, forwardingAddOrChange or forwardingDisable. */
    public int forwardingRequest;
    /** REGISTER attempts since the last answer. */
    public int retryCount;
    public long lastTypingTime;
    /**
     * onResponse routes INFO responses with this Call-ID to onForwardingResponse.
     */
    public String forwardingCallId = "";
    /** Final responses seen for the forwarding INFO, by CSeq number; repeats are ignored. */
    public HashMap<Integer, Integer> forwardingResponses = new HashMap<Integer, Integer>();
    public boolean networkChangeHandling = true;
    /** Set to drop the result of a log-in still in progress. */
    public volatile boolean loginCancelled = false;
    /**
     * Keeps startRegistration from sending a second switch query; onSwitchReply clears it for any
     * reply, usable or not.
     */
    public volatile boolean switchQueryPending = false;
    public boolean callStarted;
    public boolean ivrCall;
    /** When set, a REFER gets a new branch. */
    public boolean regenerateBranch;
    /** Registers with the user name and the password (TEMP_PIN) the log-in screen stored. */
    public final Runnable loginTask = new Runnable() {
        @Override
        public void run() {
            login();
        }
    };
    /**
     * Defaults to broadcasting through DialerService; a call screen may replace it, and it is
     * never null in the shown code.
     */
    public CallListener callListener;
    public final SignupManager signupManager;
    public final SmsHandler smsHandler;
    public final MessageSender messageSender;
    public final FileSenderQueue fileSenderQueue;
    /** Audio output and input of calls. */
    public MediaDataReceiver mediaReceiver;
    public DtmfSender audioSender;
    /** The call's recording, made from both while recording is set. */
    private final CallRecorder callRecorder = new CallRecorder();
    /**
     * The three thread fields are replaced with new objects by reset, runningQueue,
     * ensureRegistrationThread and start, so never keep a reference to them.
     */
    public SubscriptionQueue subscriptionQueue;
    public SipRegistrationThread registrationThread;
    public InCallRetransmissionThread retransmissionThread;

    // Registration state, shared with SipRegistrationThread.
    volatile long lastRegistrationSent;
    volatile long lastRegistrationTime;
    volatile int registrationExpires = REGISTRATION_EXPIRES;
    /** The switch refused the credentials; no more REGISTER until startRegistration. */
    volatile boolean credentialsRefused = false;
    /**
     * Set by stopKeepAlive; a WakeUp UPDATE or resumeRegistration clears it, and while it is set
     * onSwitchReply does not start registering.
     */
    private volatile boolean paused = false;
    /**
     * 0 not registered, 1 registering, 2 registered, as setRegistrationState describes.
     */
    private volatile int registrationState = 0;
    /**
     * An empty password makes the REGISTER and INVITE code give up on a challenge instead of
     * answering it.
     */
    private String password = "";
    /**
     * Fixed for the provider's life, so every REGISTER refreshes one binding; onResponse accepts
     * REGISTER answers only with this Call-ID, and PUBLISH and SUBSCRIBE build their Call-IDs from
     * it.
     */
    private final String registerCallId;
    /**
     * null until a challenge is answered; after that every REGISTER carries the same value until
     * startRegistration or refused clears it.
     */
    private String registerAuthorization;
    /**
     * Challenges answered in a row; any other final response resets it, and a third challenge in a
     * row means refused.
     */
    private int registerChallenges;
    /**
     * Kept so a challenged REGISTER is resent with the same expires, including 0 for an
     * unregister.
     */
    private int lastRegisterExpires = REGISTRATION_EXPIRES;
    /** Log-in in progress: 0 waiting, 1 registered, -1 refused. */
    private volatile int loginResult;
    /**
     * While set, startRegistration keeps the credentials login loaded and onSwitchReply leaves
     * registering to login.
     */
    private volatile boolean loginPending;

    private Thread receiver;
    /** Sends what the main thread hands over, where Android allows no network I/O. */
    private final ExecutorService outgoing = Executors.newSingleThreadExecutor();
    private Socket stream;
    /**
     * Non-null exactly while a stream to the switch is usable; send writes SIP there instead of
     * UDP.
     */
    private OutputStream streamOut;

    // Outgoing MESSAGE requests waiting for their final response, by Call-ID and CSeq number.
    private final Map<String, PendingRequest> pendingMessages = new LinkedHashMap<String, PendingRequest>();
    /** Call-ID and CSeq of MESSAGE requests already taken in, so a resent one is stored once. */
    private final LinkedHashSet<String> seenRequests = new LinkedHashSet<String>();

    // Current call.
    private SocketAddress inviteSource;
    private long inviteNextResend;
    private int inviteSends;
    /**
     * Any response to the INVITE sets it, which stops onTimer's resends.
     */
    private boolean provisionalReceived;
    /**
     * 0 when no re-INVITE is out; onTimer sends a hold change only then, so at most one is out at
     * a time.
     */
    private int reinviteCseq;
    private boolean reinviteVideo;
    /** The re-INVITE out is a hold or resume (not an audio/video switch). */
    private boolean reinviteHold;
    /** The hold state last sent to the other side; a change of onHold sends a re-INVITE. */
    private boolean holdSent;
    /**
     * Time the duration was last broadcast, so onTimer shows it at most once a second.
     */
    private long lastDurationShown;
    /**
     * Only the latest command and rate query are remembered; an answer to an earlier one is
     * ignored.
     */
    private String commandCallId = "";
    private String rateCallId = "";
    /** RTP socket of the current call's audio, on the port the SDP offers; null when none runs. */
    private DatagramSocket rtpSocket;
    /** File transfers set up by sendFileInvite, by Call-ID. */
    private final Map<String, FileCall> fileCalls = new HashMap<String, FileCall>();

    /**
     * A MESSAGE in flight, resent by onTimer on the schedule resend sets until a final response
     * arrives or seven sends have gone out.
     */
    private static final class PendingRequest {
        final ByteArray request;
        final String to;
        final String callId;
        final boolean group;
        int sends;
        long nextAt;

        PendingRequest(ByteArray request, String to, String callId, boolean group) {
            this.request = request;
            this.to = to;
            this.callId = callId;
            this.group = group;
        }
    }

    /**
     * answered decides whether endFileCall sends BYE with toTag or CANCEL with branch and cseq.
     */
    private static final class FileCall {
        final String number;
        final String branch;
        final int cseq;
        String toTag = "";
        boolean answered;

        FileCall(String number, String branch, int cseq) {
            this.number = number;
            this.branch = branch;
            this.cseq = cseq;
        }
    }

    private SIPProvider(DialerService service) {
        dialerService = service;
        // getStunInfo makes default settings first, so they remain when loadStunInfo finds no
        // saved file.
        getStunInfo();
        loadStunInfo();
        appendRandom(localTag);
        // The prefix and package name keep REGISTER Call-IDs apart from message and call Call-IDs.
        registerCallId = "reg" + Math.abs(RANDOM.nextLong()) + "@" + service.getPackageName();
        userAgent.append(service.getString(R.string.app_name)).append('/').append(getVersion());
        // Default listener: status text and the connected event become DialerService broadcasts.
        callListener = new CallListener() {
            @Override
            public void setCallStatusText(String text) {
                dialerService.broadcastStatus(text);
            }

            @Override
            public void onCallConnected(DialerService.CallConnectedFrom from) {
                dialerService.broadcastCallConnected(from);
            }
        };
        signupManager = new SignupManager(this, service);
        smsHandler = new SmsHandler(this);
        messageSender = new MessageSender(this);
        fileSenderQueue = new FileSenderQueue(this);
        mediaReceiver = new MediaDataReceiver(service);
        audioSender = new DtmfSender();
        subscriptionQueue = new SubscriptionQueue(this);
        // These threads are only constructed here; start, startRegistration and runningQueue start
        // them when needed.
        registrationThread = new SipRegistrationThread(this);
        retransmissionThread = new InCallRetransmissionThread(this);
    }

    /** The provider of service, made on first use and again after a shutdown. */
    public static synchronized SIPProvider getInstance(DialerService service) {
        // A provider made for another service object is replaced, not reused; the old one is not
        // shut down here.
        if (instance == null || instance.dialerService != service) {
            instance = new SIPProvider(service);
        }
        return instance;
    }

    /** The switch and service settings; read from STUN_INFO.txt when the provider is made. */
    public static synchronized StunInfo getStunInfo() {
        // Created on first call; loadStunInfo may later replace it under the same class lock.
        if (stunInfo == null) {
            stunInfo = new StunInfo();
        }
        return stunInfo;
    }

    /** The app version sent with sign-up requests. */
    public static String getVersion() {
        return String.valueOf(DialerService.getVersionCode());
    }

    /** Codec of video calls: what the other side's SDP offered last, H264 before any. */
    public static String getVideoCodec() {
        return videoCodec;
    }

    /** Appends nine random digits, for branches, tags and Call-IDs. */
    public static void appendRandom(ByteArray out) {
        // 100000000 plus a value from 0 to 899999999 always gives nine digits, from 100000000 to
        // 999999999.
        out.append(100000000 + RANDOM.nextInt(900000000));
    }

    /** Appends the switch as host:port, as request URIs and From/To name it. */
    public static void appendSwitchHost(ByteArray out) {
        StunInfo info = getStunInfo();
        out.append(info.SWITCH_IP).append(':').append(info.SWITCH_PORT);
    }

    /** Ends the recording of the current call; the media side closes the file. */
    public static void stopRecording() {
        recording = false;
    }

    /**
     * Closes the header block of a request built without its final empty line (most builders
     * stop after "Content-Length: 0\r\n"); one that has it already is left alone.
     */
    static void terminate(ByteArray message) {
        // A request that already ends its header block, or one with a body from appendBody,
        // contains "\r\n\r\n" and is left as it is.
        if (message.iTelStrstr("\r\n\r\n") < 0) {
            message.append("\r\n");
        }
    }

    // ------------------------------------------------------------------ life cycle

    /**
     * Opens the socket and the receiving thread, then registers when the switch and the
     * credentials are known, or asks the operator server for the switch first.
     */
    public synchronized void start() {
        // A provider marked started whose socket has been closed goes through the whole start
        // again.
        if (started && isSocketOpen()) {
            return;
        }
        active = true;
        paused = false;
        loadServerAddresses();
        // Read on every start, so a changed operator code is used after reset.
        signupKey.copy(dialerService.getOpCode().getBytes());
        readDeviceId();
        try {
            // Port 0 lets the system pick a free port; localPort then appears in Via and Contact,
            // RTP uses localPort + 2 and file transfers localPort + 4.
            socket = new DatagramSocket(0);
            // The 100 ms timeout makes receiveLoop run onTimer at least about ten times a second
            // even when nothing arrives.
            socket.setSoTimeout(100);
            localPort = socket.getLocalPort();
            // The local address is the one on the route to the switch, or to the operator server
            // while the switch is unknown.
            localIp = localAddressFor(switchAddress != null ? switchAddress : serverAddress);
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot open the signalling socket", e);
            // started stays false and no thread is made, so the next start tries again.
            return;
        }
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "SIPProvider");
        receiver.setDaemon(true);
        receiver.start();
        // A new retransmission thread each time, since shutdown stopped the previous one and a
        // thread cannot be started twice.
        retransmissionThread = new InCallRetransmissionThread(this);
        retransmissionThread.start();
        started = true;
        dialerService.stunInfo = getStunInfo();
        Log.i("SIPProvider", "started on " + localIp + ":" + localPort + " switch " + switchAddress + " server " + serverAddress);
        // With the switch unknown, registration waits for onSwitchReply, which starts it.
        if (getStunInfo().isSwitchAddressInvalid()) {
            requestSwitchInfo();
        } else if (UserSession.isLoggedIn()) {
            startRegistration();
        }
    }

    /**
     * Stops the provider: ends a call going on (reset does that itself), unregisters and
     * unpublishes while registered, stops its threads and closes the socket. With restart set the
     * caller starts it again at once (reset).
     */
    public void shutdown(boolean restart) {
        Log.i("SIPProvider", "shutdown restart=" + restart);
        // With restart the call is left alone, because reset ends it itself before calling this.
        if (!restart && callState != CallState.READY && callState != CallState.INITIATING) {
            rejectCall();
        }
        // Unpublish and unregister go out before the socket closes, and only while registered.
        if (registered && isSocketOpen()) {
            unpublish();
            sendRegistration(0);
        }
        registrationThread.stopRunning();
        subscriptionQueue.finish();
        retransmissionThread.stopRunning();
        stopMedia();
        active = false;
        started = false;
        registered = false;
        subscribed = false;
        registrationState = 0;
        closeStream();
        // Closing the socket makes the receiver's receive throw, which ends receiveLoop; the join
        // below waits up to 1 s for that.
        if (socket != null) {
            socket.close();
        }
        if (receiver != null) {
            try {
                receiver.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Only a final shutdown stops the executor, which cannot run again once shut down, wakes
        // the file queue so its thread sees running false, and forgets the instance so getInstance
        // makes a new provider.
        if (!restart) {
            outgoing.shutdown();
            fileSenderQueue.running = false;
            synchronized (fileSenderQueue) {
                fileSenderQueue.notify();
            }
            synchronized (SIPProvider.class) {
                if (instance == this) {
                    instance = null;
                }
            }
        }
        dialerService.broadcastRegistrationImage(false);
        dialerService.broadcastDisplayStatus(dialerService.getCallStatusText(3));
    }

    /** Starts the signalling afresh: a new socket and a new registration; a call in setup is dropped. */
    public void reset() {
        // A call in progress is ended and logged before the socket goes away, since shutdown(true)
        // does not end it.
        if (callState != CallState.READY && callState != CallState.INITIATING) {
            endCall(1, true);
        }
        shutdown(true);
        // The old registration thread and subscription queue were stopped by shutdown and cannot
        // run again, so new ones are made before start.
        registrationThread = new SipRegistrationThread(this);
        subscriptionQueue = new SubscriptionQueue(this);
        start();
    }

    public boolean isSocketOpen() {
        return socket != null && !socket.isClosed();
    }

    private void receiveLoop() {
        // 65535 bytes holds any UDP datagram; the buffer is reused for every receive, so TLV data
        // is copied before it is handled.
        byte[] buffer = new byte[65535];
        // The socket at the time the thread started; after a reset this loop ends with its own
        // closed socket and does not read the new one.
        DatagramSocket s = socket;
        while (active && !s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                dispatch(packet.getData(), packet.getLength(), packet.getSocketAddress());
            } catch (SocketTimeoutException e) {
                // nothing came: time for the timers below
            } catch (Exception e) {
                if (!s.isClosed()) {
                    Log.e("SIPProvider", "receive", e);
                }
            }
            try {
                // Runs after every datagram or timeout, so timers fire at least every 100 ms and
                // more often under traffic.
                onTimer();
            } catch (Exception e) {
                Log.e("SIPProvider", "timer", e);
            }
        }
    }

    /** SIP (a status line or a request line with a known method) or else TLV. */
    private void dispatch(byte[] data, int length, SocketAddress source) {
        if (debugEnabled) {
            Log.d("SIPProvider", "received " + length + " bytes from " + source + ":\n" + new String(data, 0, length));
        }
        if (isSip(data, length)) {
            handleSip(data, length, source);
        } else if (length >= 2) {
            // A copy of the bytes, because buffer is overwritten by the next receive; datagrams of
            // fewer than 2 bytes are dropped.
            handleTlv(Arrays.copyOf(data, length), length);
        }
    }

    /**
     * Only these methods count as SIP; a datagram starting with any other word goes to handleTlv.
     */
    private static final String[] METHODS = {"REGISTER", "INVITE", "ACK", "BYE", "CANCEL", "OPTIONS", "MESSAGE",
            "SUBSCRIBE", "NOTIFY", "PUBLISH", "UPDATE", "INFO", "REFER", "PRACK"};

    private static boolean isSip(byte[] data, int length) {
        // Twelve bytes cover the longest prefix tested, "SUBSCRIBE " at ten characters.
        String start = new String(data, 0, Math.min(length, 12));
        if (start.startsWith("SIP/2.0 ")) {
            return true;
        }
        for (String method : METHODS) {
            if (start.startsWith(method + " ")) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ transport

    /** Sends a SIP request or response to the switch (over the TLS/TCP stream when one is up). */
    public void send(final DatagramSocket socket, final ByteArray message) {
        // Closed here, so the stream and UDP paths both carry a complete header block.
        terminate(message);
        // A stream write on the main thread is handed to the executor, which calls send again from
        // its own thread, where myLooper is null, so the second call writes directly.
        if (streamOut != null && Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            final ByteArray copy = new ByteArray(message.arr, message.offset, message.length);
            outgoing.execute(new Runnable() {
                @Override
                public void run() {
                    send(socket, copy);
                }
            });
            return;
        }
        if (streamOut != null) {
            try {
                synchronized (streamOut) {
                    // Writes are serialized on streamOut, so messages sent from several threads do
                    // not interleave on the stream.
                    streamOut.write(message.arr, message.offset, message.length);
                    streamOut.flush();
                }
                return;
            } catch (Exception e) {
                Log.e("SIPProvider", "stream send failed, back to UDP", e);
                // After a failed write the stream is dropped and this same message falls through
                // to UDP.
                closeStream();
            }
        }
        // With no switch known the message is dropped.
        if (switchAddress != null) {
            sendPacket(socket, message, switchAddress);
        }
    }

    /** Sends a datagram as built (TLV requests carry the server's address). */
    public void sendPacket(DatagramPacket packet) {
        // Only the packet's own range is copied, so the caller may reuse its buffer at once;
        // transmit then applies the main-thread rule.
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        transmit(socket, new DatagramPacket(data, data.length, packet.getSocketAddress()));
    }

    /** Sends the bytes of message to address over socket. */
    public void sendPacket(DatagramSocket socket, ByteArray message, SocketAddress address) {
        if (address != null) {
            transmit(socket, new DatagramPacket(message.getBytes(), message.length, address));
        }
    }

    /** Sends packet now, or on the sender thread when called on the main thread. */
    private void transmit(final DatagramSocket socket, final DatagramPacket packet) {
        // Android does not allow network I/O on the main thread by default, so such sends go to
        // the executor.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            outgoing.execute(new Runnable() {
                @Override
                public void run() {
                    transmit(socket, packet);
                }
            });
            return;
        }
        try {
            // A packet sent during a reset, after the socket closed, is dropped here.
            if (socket == null || socket.isClosed()) {
                Log.w("SIPProvider", "socket closed, packet to " + packet.getSocketAddress() + " dropped");
                return;
            }
            socket.send(packet);
            if (debugEnabled) {
                Log.d("SIPProvider", "sent to " + packet.getSocketAddress() + ":\n" + new String(packet.getData(), 0, packet.getLength()));
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "send to " + packet.getSocketAddress(), e);
        }
    }

    /** Moves signalling to a TCP connection with the switch; with restart an open one is replaced. */
    public void connectTcp(boolean restart) {
        connectStream(false, restart);
    }

    /** Moves signalling to a TLS connection with the switch; with restart an open one is replaced. */
    public void connectTls(boolean restart) {
        connectStream(true, restart);
    }

    private synchronized void connectStream(boolean tls, boolean restart) {
        // Without restart an existing stream is kept, even one of the other kind.
        if (stream != null && !restart) {
            return;
        }
        closeStream();
        // The switch address must be known and resolved; otherwise signalling stays on UDP.
        if (!(switchAddress instanceof InetSocketAddress)) {
            return;
        }
        try {
            InetSocketAddress address = (InetSocketAddress) switchAddress;
            // The TLS socket comes from the platform's default factory by host name; the TCP
            // socket goes to the resolved address.
            final Socket s = tls ? SSLSocketFactory.getDefault().createSocket(address.getHostString(), address.getPort())
                    : new Socket(address.getAddress(), address.getPort());
            stream = s;
            streamOut = s.getOutputStream();
            tlsActive = tls;
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readStream(s);
                }
            }, "SIPProvider-stream");
            reader.setDaemon(true);
            reader.start();
            // Registering again over the stream, with a Via that now names TCP or TLS, so the
            // switch sends to this user over it.
            sendRegistration(REGISTRATION_EXPIRES);
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot connect to the switch over " + (tls ? "TLS" : "TCP"), e);
            closeStream();
        }
    }

    private void closeStream() {
        // streamOut is cleared first, so concurrent sends fall back to UDP at once.
        tlsActive = false;
        streamOut = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {
                // closing anyway
            }
            stream = null;
        }
    }

    /** Reads SIP messages from the stream: headers up to the empty line, then Content-Length bytes. */
    private void readStream(Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArray buffer = new ByteArray(4096);
            byte[] chunk = new byte[4096];
            int n;
            // Bytes are added until a whole message is present: the header block ending in an
            // empty line, then Content-Length bytes.
            while ((n = in.read(chunk)) > 0) {
                buffer.append(chunk, 0, n);
                int end;
                while ((end = buffer.iTelStrstr("\r\n\r\n")) >= 0) {
                    SipMessage head = SipMessage.parse(buffer.arr, buffer.offset, end + 4);
                    // For example, a blank line found at offset 120 and Content-Length 30 give a
                    // message of 154 bytes; an unparsable head counts as having no body.
                    int total = end + 4 + (head == null ? 0 : head.contentLength());
                    if (buffer.length < total) {
                        // Incomplete: wait for more bytes.
                        break;
                    }
                    // A null source makes respond answer through send, which writes to the stream.
                    handleSip(Arrays.copyOfRange(buffer.arr, buffer.offset, buffer.offset + total), total, null);
                    ByteArray rest = new ByteArray(buffer.arr, buffer.offset + total, buffer.length - total);
                    // What is left begins the next message; the loop tries again in case it is
                    // already complete.
                    buffer = rest;
                }
            }
        } catch (Exception e) {
            // Only the current stream logs and closes; a stream already replaced or closed on
            // purpose ends quietly without touching the new one.
            if (stream == s) {
                Log.e("SIPProvider", "stream closed", e);
            }
        } finally {
            if (stream == s) {
                closeStream();
            }
        }
    }

    // ------------------------------------------------------------------ settings and switch query

    private void loadServerAddresses() {
        SharedPreferences prefs = dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String host = prefs.getString("operator_server_host", dialerService.getString(R.string.operator_server_host));
        // Saved preferences override the defaults from resources.
        int port = prefs.getInt("operator_server_port", dialerService.getResources().getInteger(R.integer.operator_server_port));
        // Constructing InetSocketAddress from a host name resolves it on the calling thread.
        serverAddress = new InetSocketAddress(host, port);
        signupServerAddress = serverAddress;
        DialerService.setServerUrl(prefs.getString("server_url", ""));
        StunInfo info = getStunInfo();
        // null while the switch is unknown, which makes start query the operator server first.
        switchAddress = info.isSwitchAddressInvalid() ? null : new InetSocketAddress(info.SWITCH_IP, info.SWITCH_PORT);
    }

    private void loadStunInfo() {
        try {
            // On first run the file does not exist; the exception is logged and the defaults stay.
            ObjectInputStream in = new ObjectInputStream(dialerService.openFileInput(STUN_INFO_FILE));
            try {
                StunInfo saved = (StunInfo) in.readObject();
                // The same lock getStunInfo holds, so the swap is not interleaved with its lazy
                // creation.
                synchronized (SIPProvider.class) {
                    stunInfo = saved;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.i("SIPProvider", "no saved switch settings: " + e);
        }
    }

    private void saveStunInfo() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(dialerService.openFileOutput(STUN_INFO_FILE, Context.MODE_PRIVATE));
            try {
                out.writeObject(getStunInfo());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot save switch settings", e);
        }
    }

    private void readDeviceId() {
        // Reset first, so a failed read leaves it empty rather than holding an earlier id.
        imei.reset();
        try {
            TelephonyManager telephony = (TelephonyManager) dialerService.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without the phone-state permission; the catch
            // below takes it.
            String id = telephony == null ? null : telephony.getDeviceId();
            if (id != null) {
                imei.append(id);
            }
        } catch (Exception e) {
            // no permission or no telephony: the IMEI is not sent
        }
    }

    /** The local address the system would send from to reach target. */
    private static String localAddressFor(SocketAddress target) {
        if (target != null) {
            DatagramSocket probe = null;
            try {
                probe = new DatagramSocket();
                // Connecting a UDP socket sends nothing; it only picks the route, whose local
                // address is read next.
                probe.connect(target);
                InetAddress address = probe.getLocalAddress();
                // A wildcard address means no route was chosen, so the fallback is used.
                if (address != null && !address.isAnyLocalAddress()) {
                    return address.getHostAddress();
                }
            } catch (Exception e) {
                // fall back below
            } finally {
                if (probe != null) {
                    probe.close();
                }
            }
        }
        String ip = NetworkUtil.getIpAddress();
        // An empty result falls back to the loopback address.
        return ip.length() == 0 ? "127.0.0.1" : ip;
    }

    /**
     * Asks the operator server which switch serves this user: TLV 0x0201 with the user's number
     * (attribute 1) and the operator code (0x0205). The reply (0x0202) fills StunInfo.
     */
    public void requestSwitchInfo() {
        if (serverAddress == null) {
            loadServerAddresses();
        }
        ByteArray packet = new ByteArray(200);
        // Two type bytes, then two length bytes left 0 until the attributes are in.
        packet.appendByte(TLV_SWITCH_QUERY >> 8).appendByte(TLV_SWITCH_QUERY).appendByte(0).appendByte(0);
        appendAttribute(packet, 1, UserSession.getUserNumber());
        appendAttribute(packet, 0x0205, dialerService.getOpCode());
        // The length counts only the bytes after the 4-byte header: number "12345" and op code
        // "ab" give 4 + 5 + 4 + 2 = 15, so bytes 2 and 3 become 0x00 and 0x0F.
        packet.arr[2] = (byte) ((packet.length - 4) >> 8);
        packet.arr[3] = (byte) (packet.length - 4);
        // Set before sending, so startRegistration does not send a second query while this one is
        // out.
        switchQueryPending = true;
        sendPacket(socket, packet, serverAddress);
    }

    private static void appendAttribute(ByteArray packet, int type, String value) {
        // Each attribute is two type bytes, two length bytes and the value in the platform's
        // default charset.
        byte[] bytes = value.getBytes();
        packet.appendByte(type >> 8).appendByte(type).appendByte(bytes.length >> 8).appendByte(bytes.length).append(bytes);
    }

    private void onSwitchReply(byte[] data, int length) {
        String host = null;
        int port = 0;
        // Attributes start after the 4-byte header; the header's length field is not read, only
        // the datagram's length.
        int pos = 4;
        while (pos + 4 <= length) {
            int type = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            pos += 4;
            // An attribute that runs past the datagram ends the parse; values read before it are
            // kept.
            if (pos + len > length) {
                break;
            }
            if (type == 0x0203) {
                host = new String(data, pos, len).trim();
            } else if (type == 0x0204 && len >= 2) {
                // Big-endian: bytes 0x13 and 0xC4 give port 5060.
                port = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            }
            pos += len;
        }
        // Cleared for any reply, so a later startRegistration may query again.
        switchQueryPending = false;
        // A reply without a host or with port 0 leaves the old switch settings untouched.
        if (host == null || host.isEmpty() || port <= 0) {
            Log.w("SIPProvider", "switch reply without a usable address");
            return;
        }
        StunInfo info = getStunInfo();
        info.SWITCH_IP = host;
        info.SWITCH_PORT = port;
        // Saved so the next start can register without asking again.
        saveStunInfo();
        dialerService.stunInfo = info;
        switchAddress = new InetSocketAddress(host, port);
        // The route may differ from the one to the operator server that start used.
        localIp = localAddressFor(switchAddress);
        Log.i("SIPProvider", "switch is " + switchAddress);
        // During a login, login drives registration itself; a pause also keeps this from
        // registering.
        if (!loginPending && UserSession.isLoggedIn() && !paused) {
            startRegistration();
        }
    }

    // ------------------------------------------------------------------ TLV

    private void handleTlv(byte[] data, int length) {
        // The type is the first two bytes; SMS results go to SmsHandler, and any type not listed
        // goes to SignupManager.
        int type = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        switch (type) {
            case 0x0102:
                smsHandler.onSmsSent(new ByteArray(data, 0, length));
                break;
            case 0x0103:
                smsHandler.onSmsFailed(new ByteArray(data, 0, length));
                break;
            case 0x0104:
                smsHandler.onSmsQueryId(new ByteArray(data, 0, length));
                break;
            case 0x0105:
                smsHandler.onSmsDeliveryStatus(new ByteArray(data, 0, length));
                break;
            case TLV_SWITCH_REPLY:
                onSwitchReply(data, length);
                break;
            default:
                signupManager.processResponse(data, length);
                break;
        }
    }

    // ------------------------------------------------------------------ registration

    /** (Re)starts registering with the stored user and password; asks for the switch first when unknown. */
    public void startRegistration() {
        // During a login the user name and TEMP_PIN that login loaded are kept.
        if (!loginPending) {
            userName.copy(UserSession.getUserNumber().getBytes());
            password = UserSession.getPassword();
        }
        // Quotes are removed because the display name is written inside quotes in From.
        displayName.copy(UserSession.getDisplayName().replaceAll("\"", "").getBytes());
        // Clears every trace of an earlier refusal or challenge, so the first REGISTER goes out
        // without Authorization.
        credentialsRefused = false;
        registerAuthorization = null;
        registerChallenges = 0;
        retryCount = 0;
        lastRegistrationSent = 0;
        paused = false;
        if (!isSocketOpen()) {
            // start calls this method again when the user is logged in and the switch known, so it
            // returns here instead of registering twice.
            start();
            return;
        }
        if (switchAddress == null) {
            // A query already out is waited for; its reply starts registration.
            if (!switchQueryPending) {
                requestSwitchInfo();
            }
            return;
        }
        setRegistrationState(1);
        ensureRegistrationThread();
    }

    private synchronized void ensureRegistrationThread() {
        // A thread can run only once: a stopped or finished one is replaced, while one still
        // running is interrupted so it registers promptly.
        if (registrationThread.stopped || !registrationThread.isAlive()) {
            // A thread not yet started and not stopped, such as the one reset made, is started as
            // it is.
            if (registrationThread.stopped || registrationThread.getState() != Thread.State.NEW) {
                registrationThread = new SipRegistrationThread(this);
            }
            registrationThread.start();
        } else {
            registrationThread.interrupt();
        }
    }

    /** Sends one REGISTER asking for expires seconds; 0 removes the registration. */
    public void sendRegistration(int expires) {
        // Nothing is sent before the switch, the user name and the socket are all known.
        if (switchAddress == null || userName.isEmpty() || !isSocketOpen()) {
            return;
        }
        if (expires > 0) {
            lastRegistrationSent = System.currentTimeMillis();
            // retryCount counts REGISTERs since the last answer; the fourth unanswered one while
            // registered shows the user as not registered, though sending goes on.
            if (++retryCount > 3 && registered) {
                registered = false;
                registrationState = 1;
                dialerService.broadcastRegistrationImage(false);
                dialerService.broadcastDisplayStatus(dialerService.getCallStatusText(2));
            }
        }
        // Kept so a challenge can resend with the same expires.
        lastRegisterExpires = expires;
        ByteArray r = new ByteArray(1000);
        r.append("REGISTER sip:");
        appendSwitchHost(r);
        r.append(" SIP/2.0\r\n");
        // Each REGISTER is its own transaction with a new branch, while Call-ID and From tag stay
        // the same and CSeq rises.
        appendVia(r, newBranch());
        r.append("Max-Forwards: 70\r\n");
        r.append("From: ");
        appendFromAddress(r);
        r.append(";tag=").append(localTag).append("\r\n");
        r.append("To: <sip:").append(userName).append('@');
        appendSwitchHost(r);
        r.append(">\r\n");
        r.append("Call-ID: ").append(registerCallId).append("\r\n");
        r.append("CSeq: ").append(nextCseq()).append(" REGISTER\r\n");
        r.append("Contact: <sip:").append(userName).append('@').append(localIp).append(':').append(localPort);
        String pushToken = dialerService.getGcmRegistrationId();
        if (!pushToken.isEmpty()) {
            // RFC 8599: the switch keeps the token to push to the user (GCM's tokens are FCM's)
            r.append(";pn-provider=fcm;pn-prid=").append(pushToken);
        }
        // The expires is given both on the Contact and in the Expires header.
        r.append(">;expires=").append(expires).append("\r\n");
        r.append("Expires: ").append(expires).append("\r\n");
        // The last computed digest is reused for later refreshes until a new challenge replaces
        // it.
        if (registerAuthorization != null) {
            r.append("Authorization: ").append(registerAuthorization).append("\r\n");
        }
        r.append("User-Agent: ").append(userAgent).append("\r\n");
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    /** 1 while registering (shown as such), 2 registered, 0 not registered. */
    public void setRegistrationState(int state) {
        registrationState = state;
        // Only the registering state is shown here; callers show the other states themselves.
        if (state == 1) {
            dialerService.broadcastDisplayStatus(dialerService.getCallStatusText(2));
        }
    }

    public boolean isRegistrationPaused() {
        return paused;
    }

    /** Ends a pause: the registration thread runs again and registers at once. */
    public void resumeRegistration() {
        paused = false;
        credentialsRefused = false;
        lastRegistrationSent = 0;
        setRegistrationState(1);
        ensureRegistrationThread();
    }

    /** Pauses the registration: the refresh thread stops (the caller then unregisters). */
    public void stopKeepAlive() {
        // Stops refreshing only; the caller sends the unregister. A WakeUp UPDATE or
        // resumeRegistration starts it again.
        paused = true;
        registrationThread.stopRunning();
    }

    private void onRegisterResponse(SipMessage response) {
        int code = response.code;
        // Provisional answers are ignored.
        if (code < 200) {
            return;
        }
        // Any final answer counts as an answer for the unanswered-REGISTER count.
        retryCount = 0;
        if (code == 401 || code == 407) {
            String challenge = response.header(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            // At most two challenges in a row are answered: with three 401s in a row, the third
            // leads to refused. Without a password the first challenge is refused.
            if (challenge != null && registerChallenges++ < 2 && password.length() > 0) {
                // The digest URI matches the REGISTER request line.
                String uri = "sip:" + getStunInfo().SWITCH_IP + ":" + getStunInfo().SWITCH_PORT;
                registerAuthorization = digestAuthorization(challenge, "REGISTER", uri, userName.toString(), password);
                sendRegistration(lastRegisterExpires);
                return;
            }
            refused();
            return;
        }
        registerChallenges = 0;
        if (code >= 200 && code < 300) {
            int granted = response.expires(lastRegisterExpires);
            // An unregister, or a switch granting 0 seconds, leaves the user not registered
            // without broadcasting anything.
            if (lastRegisterExpires == 0 || granted == 0) {
                registered = false;
                registrationState = 0;
                return;
            }
            // The registration thread reads the granted expires and time to plan the next refresh.
            registrationExpires = granted;
            lastRegistrationTime = System.currentTimeMillis();
            // The work below runs only when going from not registered to registered, not on every
            // refresh.
            boolean fresh = !registered;
            registered = true;
            registrationState = 2;
            // Set on every 2xx, which is what a waiting login polls for.
            loginResult = 1;
            if (fresh) {
                Log.i("SIPProvider", "registered as " + userName);
                dialerService.stunInfo = getStunInfo();
                dialerService.broadcastRegistrationImage(true);
                dialerService.broadcastDisplayStatus(dialerService.getCallStatusText(4));
                // Presence is published and contacts subscribed once per fresh registration.
                sendPresence(UserSession.getPresenceStatus(), UserSession.getPresenceNote());
                subscribeAll();
                LocalBroadcastManager.getInstance(dialerService).sendBroadcast(new Intent("GET_BLOCK_CONTACT_LIST_ACTION"));
            }
        } else if (code == 403) {
            refused();
        } else {
            Log.w("SIPProvider", "REGISTER answered " + code + " " + response.reason);
            registered = false;
            registrationState = 0;
            dialerService.broadcastRegistrationImage(false);
        }
    }

    private void refused() {
        Log.w("SIPProvider", "the switch refused the credentials of " + userName);
        // Stops further REGISTERs until startRegistration or resumeRegistration clears it.
        credentialsRefused = true;
        registerAuthorization = null;
        registerChallenges = 0;
        registered = false;
        registrationState = 0;
        loginResult = -1;
        dialerService.broadcastRegistrationImage(false);
        dialerService.broadcastDisplayStatus(dialerService.getCallStatusText(10));
    }

    /** RFC 2617 Authorization value for challenge (MD5; qop=auth when the challenge offers it). */
    private static String digestAuthorization(String challenge, String method, String uri, String user, String password) {
        Map<String, String> params = digestParams(challenge);
        String realm = valueOr(params.get("realm"), "");
        String nonce = valueOr(params.get("nonce"), "");
        // HA1 joins user, realm and password, and HA2 joins method and URI, each hashed with
        // getHash; the response combines them with the nonce.
        String ha1 = NetworkUtil.getHash(user + ":" + realm + ":" + password);
        String ha2 = NetworkUtil.getHash(method + ":" + uri);
        StringBuilder value = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
        String qop = params.get("qop");
        // The challenge may list several options, such as "auth,auth-int"; auth is used when it is
        // among them.
        if (qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth")) {
            String cnonce = Integer.toHexString(RANDOM.nextInt());
            // The count stays 1 and a new cnonce is drawn each time this is computed.
            String nc = "00000001";
            value.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
                    .append(NetworkUtil.getHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            value.append(", response=\"").append(NetworkUtil.getHash(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        // opaque is echoed only when the challenge had one.
        if (params.get("opaque") != null) {
            value.append(", opaque=\"").append(params.get("opaque")).append('"');
        }
        return value.toString();
    }

    private static Map<String, String> digestParams(String challenge) {
        Map<String, String> params = new HashMap<String, String>();
        int start = challenge.toLowerCase(Locale.US).indexOf("digest");
        // The scheme word is skipped; a challenge without it is parsed as it is.
        String rest = start >= 0 ? challenge.substring(start + 6) : challenge;
        // Pairs of name and quoted or bare value; quoted values keep their commas: `Digest
        // realm="sw", nonce="n1", qop="auth,auth-int"` gives realm=sw, nonce=n1,
        // qop=auth,auth-int.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(rest);
        while (m.find()) {
            // Names are lower-cased, so Realm and realm are the same key.
            params.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return params;
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * The log-in job: registers with the "username" and "TEMP_PIN" the log-in screen stored and
     * tells the outcome with broadcastSignupStatus, "success" on 200 OK, "failed" when the switch
     * refuses the password or does not answer.
     */
    private void login() {
        SharedPreferences prefs = dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Set first, so startRegistration and onSwitchReply leave the credentials and the start of
        // registration to this method.
        loginPending = true;
        loginResult = 0;
        try {
            userName.copy(UserSession.getUserNumber().getBytes());
            // The PIN just entered, not the stored password.
            password = prefs.getString("TEMP_PIN", "");
            if (!isSocketOpen()) {
                start();
            }
            long deadline = System.currentTimeMillis() + 10000L;
            if (switchAddress == null) {
                requestSwitchInfo();
                // Waits up to 10 s for the switch reply; if none comes, the query stays pending,
                // startRegistration below does nothing, and the login ends as failed after the 15
                // s wait.
                while (switchAddress == null && !loginCancelled && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100L);
                }
            }
            // Makes the coming 2xx count as a fresh registration, with its broadcasts, presence
            // and subscriptions.
            registered = false;
            startRegistration();
            deadline = System.currentTimeMillis() + 15000L;
            // loginResult becomes 1 on a 2xx to REGISTER and -1 when the switch refuses.
            while (loginResult == 0 && !loginCancelled && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
            // A cancelled login broadcasts nothing; loginCancelled is not cleared here.
            if (loginCancelled) {
                return;
            }
            // A timeout counts as failed, the same as a refusal.
            dialerService.broadcastSignupStatus(loginResult == 1 ? "success" : "failed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            loginPending = false;
        }
    }

    // ------------------------------------------------------------------ presence

    /** Publishes this user's presence: status (available, busy, away, offline), note and picture hash. */
    public void sendPresence(String status, String note) {
        // Without preferences the picture hash is sent empty.
        String picture = dialerService.prefs == null ? "" : dialerService.prefs.getString("mypichash", "");
        // "Name: value" lines that onPresence on the other side reads with bodyFields.
        String body = "Status: " + status + "\r\nNote: " + note + "\r\nImage-Hash: " + picture + "\r\n";
        sendPublish(SUBSCRIPTION_EXPIRES, body);
    }

    /** Withdraws the published presence, so subscribers see this user offline. */
    public void unpublish() {
        sendPublish(0, null);
    }

    private void sendPublish(int expires, String body) {
        if (userName.isEmpty()) {
            return;
        }
        // A Call-ID built from registerCallId, so every publication of this provider has the same
        // one; the request goes to this user's own address.
        ByteArray r = newRequest("PUBLISH", userName.toString(), "pub" + registerCallId, nextCseq(), localTag.toString(), null);
        r.append("Event: presence\r\n");
        r.append("Expires: ").append(expires).append("\r\n");
        // A null body gives Content-Length 0 and no Content-Type.
        appendBody(r, "text/plain", body);
        send(socket, r);
    }

    /** Queues a presence subscription for number (type 0) or its end (any other type) under id. */
    public void subscribe(String number, int type, int id) {
        SubscriptionQueue queue = runningQueue();
        // The same normalization subscribeAll uses, so one number always maps to one key form; an
        // existing id is replaced.
        queue.subscriptions.put(id, queue.new Subscription(type, dialerService.processNumber(NetworkUtil.normalizeNumber(number))));
        // nextId is moved past ids given here, so subscribeAll's ids do not overwrite them.
        if (id >= queue.nextId) {
            queue.nextId = id + 1;
        }
        // Wakes the queue thread to process the new entry.
        queue.interrupt();
    }

    /** Subscribes to the presence of every number in the address book. */
    public void subscribeAll() {
        SubscriptionQueue queue = runningQueue();
        // A set, so a number stored in two contacts is subscribed once, in address-book order.
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        try {
            for (String number : ContactUtil.getContactNumbers(dialerService)) {
                // with the country code, as the switch and the contacts mirror know the number
                String normalized = dialerService.processNumber(NetworkUtil.normalizeNumber(number));
                // Empty numbers and the user's own number are skipped.
                if (normalized.length() > 0 && !normalized.equals(userName.toString())) {
                    numbers.add(normalized);
                }
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot read the contacts", e);
        }
        for (String number : numbers) {
            queue.subscriptions.put(queue.nextId++, queue.new Subscription(0, number));
        }
        // Set even when the contacts could not be read.
        subscribed = true;
        queue.interrupt();
    }

    /** Stops the subscription queue; what it still held is dropped. */
    public void stopSubscription() {
        subscriptionQueue.finish();
    }

    private synchronized SubscriptionQueue runningQueue() {
        // A finished queue cannot run again, so it is replaced.
        if (subscriptionQueue.finished) {
            subscriptionQueue = new SubscriptionQueue(this);
        }
        // Synchronized so two callers cannot both start the same new queue.
        if (subscriptionQueue.getState() == Thread.State.NEW) {
            subscriptionQueue.start();
        }
        return subscriptionQueue;
    }

    void sendSubscribe(String number, int expires) {
        // The Call-ID depends only on number and provider, so every refresh or end of one
        // contact's subscription uses the same one.
        ByteArray r = newRequest("SUBSCRIBE", number, "sub" + number + "-" + registerCallId, nextCseq(), localTag.toString(), null);
        r.append("Event: presence\r\n");
        r.append("Accept: text/plain\r\n");
        r.append("Expires: ").append(expires).append("\r\n");
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    /**
     * A presence NOTIFY: stores the state of number (an empty body means offline or not a user of
     * the app) and fetches its picture when the hash is new, with ImageHashUpdater.
     */
    private void onPresence(String number, String body) {
        Map<String, String> fields = bodyFields(body);
        String status = fields.get("status");
        int state;
        // The status maps, case-insensitively, to 1 available or online, 2 busy, 3 away, and 4 for
        // anything else or none: "Status: Busy" gives 2.
        if (status == null) {
            state = 4;
        } else if (status.equalsIgnoreCase("available") || status.equalsIgnoreCase("online")) {
            state = 1;
        } else if (status.equalsIgnoreCase("busy")) {
            state = 2;
        } else if (status.equalsIgnoreCase("away")) {
            state = 3;
        } else {
            state = 4;
        }
        DataHelper data = DataHelper.getInstance(dialerService);
        // A subscriber row is made only when a status arrived; an empty body never creates one.
        if (status != null && !dialerService.isSubscribed(number)) {
            data.createSubscriber(number);
        }
        try {
            ContentValues values = new ContentValues();
            values.put("presencestate", state);
            if (fields.get("note") != null) {
                values.put("presencenote", fields.get("note"));
            }
            values.put("last_online_time", System.currentTimeMillis());
            // Content observers are told only when a row was changed; a number with no row changes
            // nothing.
            if (data.writableDatabase.update("subscriber", values, "number = ?", new String[]{number}) > 0) {
                data.appContext.getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot store the presence of " + number, e);
        }
        String hash = fields.get("image-hash");
        // The picture is fetched when the hash is new and no fetch for the number is pending; the
        // pending set keeps repeated NOTIFYs from starting duplicate fetches.
        if (!TextUtils.isEmpty(hash) && !hash.equals(data.getSubscriberImageHash(number))
                && !dialerService.profilePicPending.contains(number)) {
            dialerService.profilePicPending.add(number);
            dialerService.serviceHandler.post(new ImageHashUpdater(dialerService, number, hash));
        }
    }

    // ------------------------------------------------------------------ messages

    /** Sends text to a user or (isGroup) a group, and stores it as sent; encrypted marks the row as E2E. */
    public void sendMessage(String to, String text, boolean isGroup, int encrypted) {
        sendIm(to, text, isGroup, encrypted, null, 0, 0L, null, null, null, null, null);
    }

    /**
     * Sends the file message text ("sendFILE:{{{name}}}" for a file the server keeps) as
     * sendMessage does; its row keeps filePath, the file on this device.
     */
    public void sendFileMessage(String to, String text, boolean isGroup, int encrypted, String filePath) {
        sendIm(to, text, isGroup, encrypted, null, 0, 0L, null, null, null, null, filePath);
    }

    /** As sendMessage, quoting the message qcid (preview quote, from quoteFrom, file quoteFile). */
    public void sendQuoteMessage(String to, String text, boolean isGroup, int encrypted, ByteArray quote,
                                 String quoteFrom, String qcid, String quoteFile) {
        sendIm(to, text, isGroup, encrypted, null, 0, 0L, quote.toString(), quoteFrom, qcid, quoteFile, null);
    }

    /**
     * Sends the editCount-th edit of the message ocid (first sent at time); it replaces that row.
     * Edit count -1 deletes the message for everyone: the receivers remove it.
     */
    public void sendEditMessage(String to, String ocid, String text, long time, int editCount, boolean isGroup, int encrypted) {
        sendIm(to, text, isGroup, encrypted, ocid, editCount, time, null, null, null, null, null);
    }

    private void sendIm(String to, String text, boolean isGroup, int encrypted, String ocid, int editCount, long time,
                        String quote, String quoteFrom, String qcid, String quoteFile, String filePath) {
        long now = System.currentTimeMillis();
        // A new id is the recipient, the time in ms and a unique suffix; an edit keeps the
        // original id so receivers replace that row.
        String messageId = ocid != null ? ocid : to + now + NetworkUtil.getUniqueSuffix();
        FileQueueEntry entry = new FileQueueEntry();
        entry.number = isGroup ? "" : to;
        entry.groupId = isGroup ? to : "";
        entry.content = text;
        entry.callId = messageId;
        // An edit keeps the original message's time.
        entry.timestamp = ocid != null ? time : now;
        entry.messageType = 0;
        entry.notification = 0;
        // 2 while in flight; onMessageResponse or onTimer later writes 200 or 404.
        entry.deliveryStatus = 2;
        entry.editCount = editCount;
        entry.encrypted = encrypted;
        // For an edit the original id, for a quote the message's own id, otherwise null.
        entry.ocid = ocid != null ? ocid : (qcid != null ? messageId : null);
        entry.qcid = qcid;
        entry.quotePreviewContent = quote;
        entry.quoteFromUser = quoteFrom;
        entry.quoteFilePath = quoteFile;
        entry.filePath = filePath;
        DataHelper data = DataHelper.getInstance(dialerService);
        // Stored before sending so the chat shows the message at once.
        if (isGroup) {
            data.createGroupMessageLog(entry);
        } else {
            data.createMessageLog(entry);
        }
        int sequence = nextCseq();
        // Each message is its own transaction and dialog, with a new Call-ID and From tag.
        ByteArray r = newRequest("MESSAGE", to, messageId, sequence, newTag(), null);
        // Receivers take the message time from this header.
        r.append("Timestamp: ").append(entry.timestamp).append("\r\n");
        if (isGroup) {
            r.append("X-GroupID: ").append(to).append("\r\n");
            // The group's members go in the fan-out header, so the switch relays the one request
            // to each of them.
            appendFanOut(r, to, null);
        }
        // sealed as the members open it, with the group's keys, only once this phone has them; else it goes plain
        boolean sealed = isGroup && encrypted != 0 && data.hasGroupKeys(to);
        if (sealed) {
            r.append("X-Encrypted: ").append(encrypted).append("\r\n");
        }
        // Normal messages carry no edit header; -1 tells receivers to delete.
        if (editCount != 0) {
            r.append("X-Edit-Count: ").append(editCount).append("\r\n");
        }
        if (qcid != null) {
            r.append("X-QCID: ").append(qcid).append("\r\n");
            r.append("X-Quote-From: ").append(valueOr(quoteFrom, "")).append("\r\n");
            // The quote is URL-encoded, since a header value must stay on one line; quoteFrom is
            // sent as it is.
            r.append("X-Quote: ").append(NetworkUtil.encode(valueOr(quote, ""))).append("\r\n");
            if (!TextUtils.isEmpty(quoteFile)) {
                r.append("X-Quote-File: ").append(NetworkUtil.encode(quoteFile)).append("\r\n");
            }
        }
        String body = text;
        if (sealed) {
            // the stored copy stays plain
            EncryptionKeys keys = data.getGroupKeys(to);
            body = End2EndEncryption.encrypt(text.getBytes(StandardCharsets.UTF_8), keys.groupPrivateKey, keys.buddySeed);
        }
        appendBody(r, "text/plain;charset=UTF-8", body);
        PendingRequest pending = new PendingRequest(r, to, messageId, isGroup);
        synchronized (pendingMessages) {
            // Keyed by Call-ID and CSeq as onResponse builds the key, so a final response finds
            // its entry.
            pendingMessages.put(messageId + " " + sequence, pending);
        }
        // First send now; onTimer does the later ones.
        resend(pending);
    }

    private void resend(PendingRequest pending) {
        send(socket, pending.request);
        pending.sends++;
        // Same schedule as InCallRetransmissionThread: 500 ms doubling up to 4 s; onTimer fails
        // the message after its seventh send.
        pending.nextAt = System.currentTimeMillis() + Math.min(500L << (pending.sends - 1), 4000L);
    }

    /** Adds the fan-out header naming the members of groupId but this user (and extra, when given). */
    public void appendFanOut(ByteArray r, String groupId, String extra) {
        LinkedHashSet<String> members = groupMembers(groupId);
        if (extra != null && extra.length() > 0) {
            members.add(extra);
        }
        // The user's own number is never listed, so the switch does not relay the message back to
        // the sender.
        members.remove(userName.toString());
        // A group with no other members gets no fan-out header at all.
        if (!members.isEmpty()) {
            r.append(FAN_OUT_HEADER).append(": ").append(TextUtils.join(";", members)).append("\r\n");
        }
    }

    private LinkedHashSet<String> groupMembers(String groupId) {
        LinkedHashSet<String> members = new LinkedHashSet<String>();
        // A group with no stored members gives an empty set.
        String[] stored = DataHelper.getInstance(dialerService).getGroupMembers(groupId);
        if (stored != null) {
            for (String member : stored) {
                if (member.trim().length() > 0) {
                    members.add(member.trim());
                }
            }
        }
        return members;
    }

    private void onMessageResponse(SipMessage response, PendingRequest pending) {
        // Any 2xx means delivered; any other final code is stored as 404, whatever its value.
        boolean delivered = response.code < 300;
        DataHelper data = DataHelper.getInstance(dialerService);
        if (pending.group) {
            data.updateGroupMessageDeliveryStatus(pending.callId, delivered ? 200 : 404);
            // the switch names the members it passed the message to
            if (delivered) {
                for (String member : SipMessage.list(response.header(FAN_OUT_HEADER))) {
                    DialerService.updateDeliveryTime(pending.callId, member, System.currentTimeMillis());
                }
            }
        } else {
            data.updateDeliveryStatus(pending.callId, delivered ? 200 : 404);
            if (delivered) {
                DialerService.updateDeliveryTime(pending.callId, pending.to, System.currentTimeMillis());
            }
        }
    }

    /**
     * An incoming MESSAGE: stored in messages (or group_messages) as received and shown in a
     * notification; the file a file message names is downloaded from the server into
     * ProfileStorage's folder. One from the switch itself (no user in From) is a notice, kept and shown by
     * PendingMessageNotification.
     */
    private void onIncomingMessage(SipMessage request, SocketAddress source) {
        // Answered before every check, so a resent duplicate or a blocked sender still gets 200
        // and stops resending.
        respond(request, 200, "OK", source, null, null, null);
        String from = SipMessage.userOf(request.header("From"));
        String messageId = valueOr(request.header("Call-ID"), "");
        String text = request.body;
        // No user part in From means the switch itself sent it.
        if (TextUtils.isEmpty(from)) {
            dialerService.serviceHandler.post(new PendingMessageNotification(dialerService, text,
                    SipMessage.displayNameOf(request.header("From"))));
            return;
        }
        // Keyed by Call-ID and CSeq: a resend of the same request is stored only once.
        if (!firstTime(messageId + " " + request.cseqNumber()) || DialerService.isNumberBlocked(from)) {
            return;
        }
        String groupId = valueOr(request.header("X-GroupID"), "");
        DataHelper data = DataHelper.getInstance(dialerService);
        if (request.longHeader("X-Edit-Count", 0) == -1) {
            // edit count -1: the sender deleted the message for everyone
            if (groupId.length() > 0) {
                data.deleteGroupMessage(messageId);
            } else {
                data.deleteMessage(messageId);
            }
            return;
        }
        FileQueueEntry entry = new FileQueueEntry();
        entry.number = from;
        entry.groupId = groupId;
        entry.content = text;
        entry.callId = messageId;
        // Taken from the sender's Timestamp header, or now when it is missing or not a number.
        entry.timestamp = request.longHeader("Timestamp", System.currentTimeMillis());
        entry.messageType = 1;
        entry.notification = 1;
        entry.deliveryStatus = 200;
        entry.encrypted = (int) request.longHeader("X-Encrypted", 0);
        if (entry.encrypted != 0) {
            // sealed with the sender's keys (a group's message with the group's): opened when they
            // are known, else kept as not yet decrypted until KeyResponseHandler has fetched them
            EncryptionKeys keys = groupId.length() > 0 ? data.getGroupKeys(groupId) : data.getBuddyKeys(from);
            // A group message opens with the group's private key, a one-to-one message with the
            // sender's public key; with no key the text stays sealed.
            String key = groupId.length() > 0 ? keys.groupPrivateKey : keys.buddyPublicKey;
            byte[] plain = key == null ? null : End2EndEncryption.decrypt(text.getBytes(StandardCharsets.UTF_8), key, keys.buddySeed);
            if (plain != null) {
                text = new String(plain, StandardCharsets.UTF_8);
                entry.content = text;
            } else {
                // Marks the row as not yet decrypted; the notification below then shows a generic
                // text.
                entry.decrypted = 0;
            }
        }
        entry.editCount = (int) request.longHeader("X-Edit-Count", 0);
        // Edits carry the original id as ocid, so the stored row is replaced rather than added.
        if (entry.editCount > 0) {
            entry.ocid = messageId;
        }
        String qcid = request.header("X-QCID");
        if (qcid != null) {
            entry.ocid = messageId;
            entry.qcid = qcid;
            // Quote headers were URL-encoded by the sender.
            entry.quotePreviewContent = decode(request.header("X-Quote"));
            entry.quoteFromUser = request.header("X-Quote-From");
            entry.quoteFilePath = decode(request.header("X-Quote-File"));
        }
        if (text.startsWith("sendFILE:{{{") && text.endsWith("}}}")) {
            // Only the name between the markers is used, lower-cased, inside the chat-file folder.
            File file = new File(ProfileStorage.getStorageDir(), FileNameUtil.extractFileName(text).toLowerCase(Locale.US));
            // a name that leaves the folder (e.g. "../x") is neither kept nor downloaded
            if (ProfileStorage.getStorageDir().equals(file.getParentFile())) {
                entry.filePath = file.getAbsolutePath();
                // downloading (2) until the file is fetched below: 200 once written, 404 if it failed
                entry.deliveryStatus = 2;
            }
        }
        if (groupId.length() > 0) {
            // An unknown group is created from the fan-out list plus the sender, then its name and
            // members are asked for.
            if (!data.isGroupPresent(groupId)) {
                LinkedHashSet<String> members = SipMessage.list(request.header(FAN_OUT_HEADER));
                members.add(from);
                data.createGroup(messageId, groupId, "", TextUtils.join(";", members), from, 0, "1", entry.encrypted);
                queryGroupInfo(groupId, 1);
            }
            data.createGroupMessageLog(entry);
            if (entry.decrypted == 0) {
                // Asks for the group's keys so the sealed message can be opened later.
                PublicKeyBroadcaster.requestGroupPublicKey(dialerService, groupId);
            }
        } else {
            data.createMessageLog(entry);
        }
        if (entry.filePath != null) {
            // Started only after the row exists; dialerService takes both progress and finish
            // calls, and the file's Call-ID serves as the caller id.
            new ProfileStorage(dialerService).downloadFile(ProfileStorage.fileTransferUrl, DialerService.getUserNumber(),
                    DialerService.getPassword(), FileNameUtil.extractFileName(text), new File(entry.filePath), messageId,
                    groupId.length() > 0, dialerService, dialerService);
        }
        dialerService.markMessageReceived(from);
        dialerService.showMessageNotification(from, entry.decrypted == 0 ? "You have received a message. Please tap to check." : text, groupId);
    }

    private static String decode(String value) {
        // A missing header stays null.
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 is always supported, so the catch is never taken in practice.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** True the first time key is seen among the last 200 incoming requests. */
    private boolean firstTime(String key) {
        synchronized (seenRequests) {
            // add returns false for a key already held.
            if (!seenRequests.add(key)) {
                return false;
            }
            // At 201 keys the oldest, first in insertion order, is dropped, leaving 200.
            if (seenRequests.size() > 200) {
                Iterator<String> oldest = seenRequests.iterator();
                oldest.next();
                oldest.remove();
            }
            return true;
        }
    }

    /**
     * An incoming UPDATE: typing (broadcastTyping), a seen receipt (updateSeenTime and the row
     * marked seen), a group update, or a wake-up (the paused registration resumes).
     */
    private void onIncomingUpdate(SipMessage request, SocketAddress source) {
        // Answered before anything else, as for MESSAGE.
        respond(request, 200, "OK", source, null, null, null);
        String from = valueOr(SipMessage.userOf(request.header("From")), "");
        String event = valueOr(request.header("Event"), "");
        String status = valueOr(request.header("X-Status"), "");
        String groupId = valueOr(request.header("X-GroupID"), "");
        if (event.equalsIgnoreCase("WakeUp")) {
            // A wake-up acts only while the registration is paused.
            if (paused) {
                resumeRegistration();
            }
        } else if (status.equalsIgnoreCase("typing")) {
            dialerService.broadcastTyping(from, groupId);
        } else {
            Message.MessageStatus kind = Message.MessageStatus.of(status);
            // Unknown statuses are ignored, and a repeat of the same request and status is applied
            // once.
            if (kind == null || !firstTime(request.header("Call-ID") + " " + request.cseqNumber() + " " + status)) {
                return;
            }
            String messageId = valueOr(request.header("Call-ID"), "");
            if (kind == Message.MessageStatus.IM_SEND_SEEN) {
                // The seen time comes from the sender's Timestamp header, or now when it is
                // missing.
                dialerService.markMessagesSeen(messageId);
                DialerService.updateSeenTime(messageId, from, request.longHeader("Timestamp", System.currentTimeMillis()));
            } else {
                onGroupUpdate(from, groupId, kind, messageId, request.body);
            }
        }
    }

    // ------------------------------------------------------------------ groups

    /** Announces the group (its members as stored) to its members, and notes it in the chat. */
    public void createGroup(String groupId, String name, String groupType, int encrypted) {
        messageSender.sendGroupUpdate(groupId, name, groupId, "", groupType, encrypted,
                Message.MessageStatus.IM_GROUP_UPDATE_CREATE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /** Takes member out of the group (this user: leaves it) and tells the members. */
    public void removeGroupMember(String groupId, String member, String groupType, int encrypted) {
        messageSender.sendGroupUpdate(groupId, "", groupId, member, groupType, encrypted,
                Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /** Asks the group's members for its name and member list; one that knows it answers. */
    public void queryGroupInfo(String groupId, int groupType) {
        messageSender.sendGroupUpdate(groupId, "", groupId, "", String.valueOf(groupType), 0,
                Message.MessageStatus.IM_GROUP_UPDATE_QUERY, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    /**
     * Applies a group update sent by from (this user, for its own ones): stores the name and
     * members its body carries, writes the system line in the group's chat and tells the
     * screens; a query is answered with the group's info when this side knows the group.
     */
    public void onGroupUpdate(String from, String groupId, Message.MessageStatus kind, String updateId, String body) {
        // True for the echo of an update this user sent, which changes the chat line chosen and
        // skips some stores.
        boolean mine = from.equals(userName.toString());
        DataHelper data = DataHelper.getInstance(dialerService);
        Map<String, String> fields = bodyFields(body);
        String name = valueOr(fields.get("name"), "");
        String members = valueOr(fields.get("members"), "");
        String member = valueOr(fields.get("member"), "");
        String groupType = valueOr(fields.get("type"), "1");
        String flag = valueOr(fields.get("encrypted"), "0");
        // A value that is not all digits counts as 0.
        int encrypted = flag.matches("\\d+") ? Integer.parseInt(flag) : 0;
        int text;
        switch (kind) {
            case IM_GROUP_UPDATE_QUERY:
                // Only a member that holds the group answers, directly to the one who asked; its
                // own queries are ignored.
                if (!mine && data.isGroupPresent(groupId)) {
                    messageSender.sendGroupUpdate(groupId, "", from, "", groupType, data.getGroupEncryptionState(groupId),
                            Message.MessageStatus.IM_GROUP_UPDATE_INFO, Message.MessageType.IM_GROUP_UPDATE_SEND);
                }
                return;
            case IM_GROUP_UPDATE_INFO:
                // Info replaces the stored name and members without a chat line.
                if (!mine) {
                    data.createGroup(updateId, groupId, name, members, from, 0, groupType, encrypted);
                    dialerService.broadcastGroupMembersUpdate(groupId);
                }
                return;
            case IM_GROUP_UPDATE_CREATE:
                // This user's own create is stored only when not already present locally.
                if (!mine || !data.isGroupPresent(groupId)) {
                    data.createGroup(updateId, groupId, name, members, from, mine ? 1 : 0, groupType, encrypted);
                }
                // The format strings for the chat line are chosen by whether this user acted.
                text = mine ? 22 : 23;
                break;
            case IM_GROUP_UPDATE_SUBJECT_CHANGE:
                try {
                    ContentValues values = new ContentValues();
                    values.put("groupname", name);
                    data.writableDatabase.update("group_table", values, "groupid = ?", new String[]{groupId});
                    data.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_HISTORY_URI, null);
                } catch (Exception e) {
                    Log.e("SIPProvider", "cannot rename group " + groupId, e);
                }
                text = mine ? 26 : 27;
                break;
            case IM_GROUP_UPDATE_ADD:
                // Being added to an unknown group creates it; otherwise only the member list
                // changes.
                if (member.equals(userName.toString()) && !data.isGroupPresent(groupId)) {
                    data.createGroup(updateId, groupId, name, members, from, 0, groupType, encrypted);
                    text = 23;
                } else {
                    data.updateGroupMembers(groupId, members);
                    text = mine ? 28 : 25;
                }
                break;
            case IM_GROUP_UPDATE_REMOVE:
                // When the removed member is this user, the group is left whoever sent the update.
                if (member.equals(userName.toString())) {
                    data.leaveGroup(groupId);
                    dialerService.broadcastGroupLeft(groupId);
                    text = mine ? 30 : 29;
                } else {
                    data.updateGroupMembers(groupId, members);
                    // For a removal by someone else, member equal to from means that member left
                    // by themselves.
                    text = mine ? 32 : member.equals(from) ? 31 : 33;
                }
                break;
            default:
                return;
        }
        // The format string takes from first and member second.
        String line = String.format(dialerService.getCallStatusText(text), from, member);
        data.createGroupSystemMessage(updateId, groupId, line);
        dialerService.broadcastGroupMembersUpdate(groupId);
    }

    // ------------------------------------------------------------------ notices and commands

    /** Sends number a NOTIFY of the given type (Event: notification) carrying name. */
    public void sendNotification(String number, String name, int type) {
        // A new Call-ID and tag per notice; nothing here waits for or resends after its response.
        ByteArray r = newRequest("NOTIFY", number, number + System.currentTimeMillis() + NetworkUtil.getUniqueSuffix(),
                nextCseq(), newTag(), null);
        r.append("Event: notification\r\n");
        r.append("X-Notification-Type: ").append(type).append("\r\n");
        appendBody(r, "text/plain;charset=UTF-8", name);
        send(socket, r);
    }

    /**
     * Sends a service code (e.g. "*22*2#") to the switch as an INFO to that code, with
     * commandType; the switch's answer text is shown to the user.
     */
    public void sendCommand(ByteArray command) {
        // Remembered so the switch's answer is shown as a toast; a newer command replaces it.
        commandCallId = System.currentTimeMillis() + userName.toString() + NetworkUtil.getUniqueSuffix();
        // The code itself is the user part of the request URI: "*22*2#" is sent to sip:*22*2#@
        // followed by the switch host.
        ByteArray r = newRequest("INFO", command.toString(), commandCallId, nextCseq(), newTag(), null);
        // commandType is read here, after the command sender set it.
        r.append("X-Command-Type: ").append(commandType).append("\r\n");
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    /** Asks the switch the rate of calls to number; the answer is shown with broadcastDisplayRate. */
    public void queryCallRate(String number) {
        // Remembered so only the answer to the latest rate query is shown.
        rateCallId = System.currentTimeMillis() + number + NetworkUtil.getUniqueSuffix();
        ByteArray r = newRequest("INFO", number, rateCallId, nextCseq(), newTag(), null);
        r.append("X-Query: rate\r\n");
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    // ------------------------------------------------------------------ call forwarding

    /**
     * The answer to the call-forwarding INFO that service.CallForwarding*Thread sent (forwardingRequest
     * says which): the query's body is the forwarding number, a change's To names the new one.
     */
    private void onForwardingResponse(SipMessage response) {
        // Provisional answers are ignored.
        if (response.code < 200) {
            return;
        }
        // Any final answer stops the resending of the INFO.
        retransmissionThread.cancel(InCallRetransmissionThread.State.INFO);
        int sequence = response.cseqNumber();
        // The switch may resend a final answer; each CSeq is acted on once.
        if (forwardingResponses.containsKey(sequence)) {
            return;
        }
        forwardingResponses.put(sequence, response.code);
        boolean ok = response.code < 300;
        // A failure gives an empty number.
        String number = ok ? response.body.trim() : "";
        if (forwardingRequest == 1) {
            dialerService.broadcastForwardQuery(number);
        } else if (forwardingRequest == forwardingAddOrChange) {
            // The To user has its code prefix and suffix removed: To <sip:*22*5551234*1#@host>
            // gives 5551234.
            dialerService.broadcastForwardAddChange(ok ? SipMessage.userOf(response.header("To")).replaceAll("^\\*22\\*|\\*1#$", "") : "");
        } else if (forwardingRequest == forwardingDisable) {
            dialerService.broadcastForwardDisable(ok ? "success" : "failed");
        }
    }

    /** A request InCallRetransmissionThread gave up on. */
    void onRequestTimeout(InCallRetransmissionThread.State state) {
        // Only INFO timeouts are reported; an unanswered REFER is just dropped.
        if (state == InCallRetransmissionThread.State.INFO) {
            if (forwardingRequest == 1) {
                dialerService.broadcastForwardQuery("");
            } else if (forwardingRequest == forwardingAddOrChange) {
                dialerService.broadcastForwardAddChange("");
            } else if (forwardingRequest == forwardingDisable) {
                dialerService.broadcastForwardDisable("failed");
            }
        }
    }

    // ------------------------------------------------------------------ calls

    /** The number the next outgoing call goes to. */
    public void setCallee(ByteArray number) {
        remoteUser.copy(number);
        remoteNumber.copy(number);
    }

    /** Sends the INVITE of the call DialerService has set up (callState INVITE). */
    private void sendInvite() {
        if (switchAddress == null) {
            return;
        }
        // A fresh dialog for each attempt: Call-ID "c", the counter, '-' and nine random digits,
        // then a new From tag and an empty To tag.
        callId.reset();
        callId.append("c").append(callCounter).append('-');
        appendRandom(callId);
        fromTag.reset();
        appendRandom(fromTag);
        toTag.reset();
        branch.reset();
        // z9hG4bK is the branch prefix RFC 3261 requires.
        branch.append("z9hG4bK");
        appendRandom(branch);
        provisionalReceived = false;
        inviteSends = 0;
        inviteAttempts++;
        // A number already taken is kept.
        if (inviteCseq <= 0) {
            inviteCseq = nextCseq();
        }
        buildInvite();
        sendInviteBuffer();
    }

    private void buildInvite() {
        // Rebuilt in place; a non-empty inviteBuffer tells onTimer and rejectCall that the INVITE
        // has gone out.
        inviteBuffer.reset();
        ByteArray r = inviteBuffer;
        r.append("INVITE sip:").append(remoteUser).append('@');
        appendSwitchHost(r);
        r.append(" SIP/2.0\r\n");
        appendVia(r, branch.toString());
        r.append("Max-Forwards: 70\r\n");
        r.append("From: ");
        appendFromAddress(r);
        r.append(";tag=").append(fromTag).append("\r\n");
        r.append("To: <sip:").append(remoteUser).append('@');
        appendSwitchHost(r);
        r.append(">\r\n");
        r.append("Call-ID: ").append(callId).append("\r\n");
        r.append("CSeq: ").append(inviteCseq).append(" INVITE\r\n");
        r.append("Contact: <sip:").append(userName).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
        // Set only after a challenge, by onInviteResponse.
        if (!authHeader.isEmpty()) {
            r.append(authHeader).append("\r\n");
        }
        if (!proxyAuthHeader.isEmpty()) {
            r.append(proxyAuthHeader).append("\r\n");
        }
        r.append("User-Agent: ").append(userAgent).append("\r\n");
        appendBody(r, "application/sdp", sdp(callType == 1));
    }

    private void sendInviteBuffer() {
        send(socket, inviteBuffer);
        inviteSends++;
        // The same 500 ms doubling, capped at 4 s, as the other resends.
        inviteNextResend = System.currentTimeMillis() + Math.min(500L << (inviteSends - 1), 4000L);
    }

    /** The session description of this side: audio, and video for a video call. */
    private String sdp(boolean video) {
        // Audio is offered on localPort + 2, where startMedia binds, and video on localPort + 4.
        int port = localPort + 2;
        StringBuilder s = new StringBuilder();
        s.append("v=0\r\n");
        // callCounter serves as both session id and version.
        s.append("o=").append(userName).append(' ').append(callCounter).append(' ').append(callCounter).append(" IN IP4 ").append(localIp).append("\r\n");
        s.append("s=call\r\n");
        s.append("c=IN IP4 ").append(localIp).append("\r\n");
        s.append("t=0 0\r\n");
        // Static payload types 0 PCMU and 8 PCMA, and 101 for telephone events (DTMF), as the
        // rtpmap lines state.
        s.append("m=audio ").append(port).append(" RTP/AVP 0 8 101\r\n");
        s.append("a=rtpmap:0 PCMU/8000\r\n");
        s.append("a=rtpmap:8 PCMA/8000\r\n");
        s.append("a=rtpmap:101 telephone-event/8000\r\n");
        s.append("a=sendrecv\r\n");
        if (video) {
            s.append("m=video ").append(port + 2).append(" RTP/AVP 96\r\n");
            s.append("a=rtpmap:96 ").append(videoCodec).append("/90000\r\n");
        }
        return s.toString();
    }

    /**
     * Starts the connected call's audio: RTP on localPort + 2 (the port sdp offers) to and from
     * the audio address of the other side's SDP, in callMessage (its INVITE or 200 OK).
     */
    private synchronized void startMedia() {
        // Any running media stops first, so a second start leaves only one socket and one pair of
        // streams.
        stopMedia();
        SipMessage message = SipMessage.parse(callMessage.arr, callMessage.offset, callMessage.length);
        // The address is the other side's: its INVITE when this side answered, its 200 OK when
        // this side called.
        InetSocketAddress remote = message == null ? null : SipMessage.mediaAddressOf(message.body, "audio");
        if (remote == null) {
            Log.w("SIPProvider", "no audio address in the other side's SDP");
            return;
        }
        try {
            // Binding fails if the port is taken; the call then goes on without audio.
            rtpSocket = new DatagramSocket(localPort + 2);
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot open the RTP socket", e);
            return;
        }
        mediaReceiver.start(rtpSocket, callRecorder);
        audioSender.start(rtpSocket, remote, message.body, callRecorder);
    }

    /** Stops the call's audio, when the call ends. */
    private synchronized void stopMedia() {
        if (rtpSocket != null) {
            rtpSocket.close();
            rtpSocket = null;
        }
        audioSender.stop();
        mediaReceiver.stop();
    }

    private void onInviteResponse(SipMessage response) {
        // Answers to a re-INVITE are told apart by their CSeq.
        if (response.cseqNumber() == reinviteCseq && reinviteCseq != 0) {
            onReinviteResponse(response);
            return;
        }
        // A stale answer, from an old CSeq or after the call ended, gets only an ACK when it is
        // 2xx, so the other side stops resending it.
        if (response.cseqNumber() != inviteCseq || callState == CallState.READY) {
            if (response.code >= 200 && response.code < 300) {
                sendAck(response, true);
            }
            return;
        }
        int code = response.code;
        // Any answer stops onTimer's INVITE resends.
        provisionalReceived = true;
        if (code == 100) {
            callState = CallState.TRYING;
            return;
        }
        if (code == 180 || code == 183) {
            callState = code == 180 ? CallState._180_RING : CallState._183_PROGRESS;
            // The other side's tag is kept for later in-call requests.
            toTag.copy(valueOr(SipMessage.tagOf(response.header("To")), "").getBytes());
            callListener.setCallStatusText(dialerService.getCallStatusText(19));
            return;
        }
        if (code < 200) {
            return;
        }
        responseCode = code;
        toTag.copy(valueOr(SipMessage.tagOf(response.header("To")), "").getBytes());
        if (code < 300) {
            // A resent 200 OK of an answered call is only ACKed again.
            if (callState == CallState._200_OK) {
                sendAck(response, true);
                return;
            }
            routeHeader.reset();
            // Record-Route values become Route lines in the order given; newRequest adds them to
            // in-call requests.
            for (String route : response.headers("Record-Route")) {
                routeHeader.append("Route: ").append(route).append("\r\n");
            }
            // Kept for startMedia to read the other side's SDP.
            callMessage = new ByteArray(response.raw.arr, response.raw.offset, response.raw.length);
            sendAck(response, true);
            callState = CallState._200_OK;
            // Media starts right after the ACK, before the state is shown as connected.
            startMedia();
            callInProgress = true;
            if (currentCallEntry != null) {
                currentCallEntry.startTime = System.currentTimeMillis();
            }
            callListener.setCallStatusText("");
            callListener.onCallConnected(DialerService.CallConnectedFrom.M200OK);
            return;
        }
        // A failed INVITE is ACKed in its own transaction, with the branch the response names.
        sendAck(response, false);
        // Up to two challenges are answered; each answer is a new transaction with the next CSeq
        // and a new branch, and the resend count starts again.
        if ((code == 401 || code == 407) && authAttempts < 2) {
            authAttempts++;
            String challenge = response.header(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            if (challenge != null && password.length() > 0) {
                String uri = "sip:" + remoteUser + "@" + getStunInfo().SWITCH_IP + ":" + getStunInfo().SWITCH_PORT;
                String value = digestAuthorization(challenge, "INVITE", uri, userName.toString(), password);
                (code == 401 ? authHeader : proxyAuthHeader).copy(((code == 401 ? "Authorization: " : "Proxy-Authorization: ") + value).getBytes());
                inviteCseq = nextCseq();
                branch.reset();
                branch.append("z9hG4bK");
                appendRandom(branch);
                inviteSends = 0;
                buildInvite();
                sendInviteBuffer();
                return;
            }
        }
        dialerService.showCallError(code, response.raw.toString());
        // For example 486 shows text 17, and any code without its own entry shows 18 from 500 up,
        // else 1.
        endCall(statusTextFor(code), true);
    }

    private static int statusTextFor(int code) {
        switch (code) {
            case 403:
                return 12;
            case 404:
                return 13;
            case 408:
                return 14;
            case 410:
            case 484:
                return 15;
            case 480:
                return 16;
            case 486:
            case 600:
                return 17;
            case 487:
                return 9;
            default:
                // For example 503 gives 18 and 302 gives 1.
                return code >= 500 ? 18 : 1;
        }
    }

    /** ACK for a final response to the INVITE: a new transaction after 2xx, the INVITE's otherwise. */
    private void sendAck(SipMessage response, boolean success) {
        ByteArray r = new ByteArray(800);
        r.append("ACK sip:").append(remoteUser).append('@');
        appendSwitchHost(r);
        r.append(" SIP/2.0\r\n");
        // After a 2xx the ACK is a new transaction with a new branch; otherwise it reuses the
        // branch from the response's Via, or the INVITE's own.
        appendVia(r, success ? newBranch() : valueOr(SipMessage.branchOf(response.header("Via")), branch.toString()));
        // Empty before a 200 OK, so an ACK for a failure carries no Route.
        r.append(routeHeader);
        r.append("Max-Forwards: 70\r\n");
        // From, To and Call-ID are copied from the response, so To carries the other side's tag.
        r.append("From: ").append(valueOr(response.header("From"), "")).append("\r\n");
        r.append("To: ").append(valueOr(response.header("To"), "")).append("\r\n");
        r.append("Call-ID: ").append(valueOr(response.header("Call-ID"), "")).append("\r\n");
        r.append("CSeq: ").append(response.cseqNumber()).append(" ACK\r\n");
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    /**
     * An incoming INVITE: a new call rings (showCallScreen / showVideoCallScreen and
     * startRinging) unless one is going on (486); a re-INVITE of the current call switches it
     * between audio and video.
     */
    private void onIncomingInvite(SipMessage request, SocketAddress source) {
        String incomingCallId = valueOr(request.header("Call-ID"), "");
        boolean video = request.body.contains("m=video");
        if (incomingCallId.equals(callId.toString()) && callState == CallState._200_OK) {
            // A re-INVITE of the connected call: true when it changes audio to video or the
            // reverse.
            boolean switched = video != (callType == 1);
            callType = video ? 1 : 0;
            String description = sdp(video);
            // The answer mirrors the offer's direction: send-only gets receive-only, inactive gets
            // inactive.
            if (request.body.contains("a=sendonly")) {
                description = description.replace("a=sendrecv", "a=recvonly");
            } else if (request.body.contains("a=inactive")) {
                description = description.replace("a=sendrecv", "a=inactive");
            }
            // For calls that ring here, fromTag holds this side's tag, so the 200 OK carries the
            // same tag as the 180.
            respond(request, 200, "OK", source, fromTag.toString(), "application/sdp", description);
            if (switched) {
                dialerService.broadcastCallSwitch(video);
            }
            return;
        }
        // A resent INVITE of the ringing call gets 180 again.
        if (incomingCallId.equals(callId.toString()) && callState == CallState.INCOMING) {
            respond(request, 180, "Ringing", source, fromTag.toString(), null, null);
            return;
        }
        // File-transfer offers with application media are refused here.
        if (request.body.contains("m=application")) {
            respond(request, 488, "Not Acceptable Here", source, null, null, null);
            return;
        }
        if (callState != CallState.READY && callState != CallState.INITIATING) {
            respond(request, 486, "Busy Here", source, null, null, null);
            return;
        }
        String number = valueOr(SipMessage.userOf(request.header("From")), "");
        // Call state is taken from the INVITE: this side's new tag in fromTag, the caller's tag in
        // toTag.
        callId.copy(incomingCallId.getBytes());
        fromTag.reset();
        appendRandom(fromTag);
        toTag.copy(valueOr(SipMessage.tagOf(request.header("From")), "").getBytes());
        remoteNumber.copy(number.getBytes());
        remoteUser.copy(number.getBytes());
        inviteSource = source;
        // Kept for the SDP in startMedia and, as pendingInvite, for answering, refusing or
        // cancelling later.
        callMessage = new ByteArray(request.raw.arr, request.raw.offset, request.raw.length);
        pendingInvite = callMessage;
        routeHeader.reset();
        callType = video ? 1 : 0;
        String codec = SipMessage.videoCodecOf(request.body);
        // An INVITE without video leaves the last codec in place.
        if (codec != null) {
            videoCodec = codec;
        }
        currentCallEntry = new CallEntry();
        currentCallEntry.number = number;
        currentCallEntry.date = System.currentTimeMillis();
        // Type 1 is incoming; endCall changes it to missed when the call never connects.
        currentCallEntry.type = 1;
        currentCallEntry.isVideoCall = video;
        currentCallEntry.callId = incomingCallId;
        callState = CallState.INCOMING;
        // 100 carries no tag, 180 carries this side's tag.
        respond(request, 100, "Trying", source, null, null, null);
        respond(request, 180, "Ringing", source, fromTag.toString(), null, null);
        dialerService.setLastNumber(number);
        if (video) {
            dialerService.showVideoCallScreen("incoming", number, videoCodec);
        } else {
            dialerService.showCallScreen("incoming", number);
        }
        dialerService.startRinging(number);
    }

    /** Sends 200 OK with this side's session description for invite. */
    public void sendOk(ByteArray invite) {
        SipMessage request = SipMessage.parse(invite.arr, invite.offset, invite.length);
        if (request != null) {
            // Sent to where the INVITE came from, with this side's tag and SDP for the current
            // callType.
            respond(request, 200, "OK", inviteSource, fromTag.toString(), "application/sdp", sdp(callType == 1));
        }
    }

    /** The ringing call with number has been answered here: ringing stops, the call runs. */
    public void onCallAnswered(String number) {
        pendingInvite = null;
        callInProgress = true;
        // startMedia reads callMessage, which still holds the incoming INVITE.
        startMedia();
        dialerService.stopRinging(callType == 1);
        if (currentCallEntry != null) {
            currentCallEntry.startTime = System.currentTimeMillis();
        }
        Log.i("SIPProvider", "call with " + number + " answered");
    }

    /**
     * Ends the current call from this side: refuses a ringing one (486), cancels one not yet
     * answered (CANCEL), hangs up one going on (BYE).
     */
    public synchronized void rejectCall() {
        CallState state = callState;
        // A ringing call is refused; status text 1 keeps endCall from logging it as missed.
        if (state == CallState.INCOMING && pendingInvite != null) {
            SipMessage request = SipMessage.parse(pendingInvite.arr, pendingInvite.offset, pendingInvite.length);
            if (request != null) {
                respond(request, 486, "Busy Here", inviteSource, fromTag.toString(), null, null);
            }
            endCall(1, true);
        } else if (state == CallState.INVITE || state == CallState.TRYING || state == CallState._180_RING
                || state == CallState._183_PROGRESS) {
            // CANCEL only when the INVITE was actually sent.
            if (!inviteBuffer.isEmpty()) {
                sendCancel();
            }
            endCall(9, true);
        } else if (state == CallState._200_OK) {
            sendBye();
            endCall(1, true);
        }
    }

    private void sendCancel() {
        ByteArray r = new ByteArray(800);
        r.append("CANCEL sip:").append(remoteUser).append('@');
        appendSwitchHost(r);
        r.append(" SIP/2.0\r\n");
        // A CANCEL must carry the INVITE's branch and CSeq number so the switch matches it to that
        // transaction.
        appendVia(r, branch.toString());
        r.append("Max-Forwards: 70\r\n");
        r.append("From: ");
        appendFromAddress(r);
        r.append(";tag=").append(fromTag).append("\r\n");
        r.append("To: <sip:").append(remoteUser).append('@');
        appendSwitchHost(r);
        r.append(">\r\n");
        r.append("Call-ID: ").append(callId).append("\r\n");
        r.append("CSeq: ").append(inviteCseq).append(" CANCEL\r\n");
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    private void sendBye() {
        // In-dialog: both tags given, so newRequest adds the Route lines.
        ByteArray r = newRequest("BYE", remoteUser.toString(), callId.toString(), nextCseq(), fromTag.toString(), toTag.toString());
        r.append("Content-Length: 0\r\n\r\n");
        send(socket, r);
    }

    /**
     * The current call is over: the state goes back to READY, ringing stops, the call is logged
     * (missed when an incoming one was never answered) and statusText is shown.
     */
    private void endCall(int statusText, boolean log) {
        CallState state = callState;
        boolean wasConnected = state == CallState._200_OK;
        // READY is set first, so onTimer stops resending and placing calls before the rest is
        // cleared.
        callState = CallState.READY;
        callInProgress = false;
        onHold = false;
        audioSender.muted = false;
        stopMedia();
        pendingInvite = null;
        // Cleared so the next call builds a new INVITE and takes a new CSeq.
        inviteBuffer.reset();
        inviteCseq = 0;
        reinviteCseq = 0;
        reinviteHold = false;
        holdSent = false;
        authHeader.reset();
        proxyAuthHeader.reset();
        if (recording) {
            stopRecording();
        }
        dialerService.stopRinging(callType == 1);
        callListener.setCallStatusText(dialerService.getCallStatusText(statusText));
        CallEntry entry = currentCallEntry;
        currentCallEntry = null;
        if (log && entry != null) {
            // An incoming call that never connected and did not end with status text 1, such as
            // one cancelled by the caller, becomes missed.
            if (entry.type == 1 && !wasConnected && statusText != 1) {
                entry.type = 2;
                entry.isMissed = true;
            }
            entry.endTime = System.currentTimeMillis();
            // In whole seconds: 65400 ms connected gives 65; a call that never connected gives 0.
            entry.duration = entry.startTime > 0 ? (entry.endTime - entry.startTime) / 1000L : 0L;
            entry.recordFilePath = recordFilePath;
            dialerService.saveCallLog(entry);
        }
        recordFilePath = null;
        // Only calls that connected post the rate-app prompt.
        if (wasConnected) {
            dialerService.serviceHandler.post(new RateAppRunnable(dialerService));
        }
    }

    private void onIncomingBye(SipMessage request, SocketAddress source) {
        respond(request, 200, "OK", source, null, null, null);
        String id = valueOr(request.header("Call-ID"), "");
        // Only a BYE for the current call ends it; others get 200 and nothing more.
        if (id.equals(callId.toString()) && callState != CallState.READY) {
            endCall(8, true);
        }
    }

    private void onIncomingCancel(SipMessage request, SocketAddress source) {
        respond(request, 200, "OK", source, null, null, null);
        String id = valueOr(request.header("Call-ID"), "");
        // Only a call still ringing here is cancelled; its INVITE gets 487 as well as the CANCEL's
        // 200.
        if (id.equals(callId.toString()) && callState == CallState.INCOMING && pendingInvite != null) {
            SipMessage invite = SipMessage.parse(pendingInvite.arr, pendingInvite.offset, pendingInvite.length);
            if (invite != null) {
                respond(invite, 487, "Request Terminated", inviteSource, fromTag.toString(), null, null);
            }
            endCall(9, true);
        }
    }

    /** Turns the current call with number into a video call (re-INVITE with video). */
    public void switchToVideoCall(String number) {
        // number is not used; the re-INVITE goes to remoteUser.
        sendReinvite(true);
    }

    /** Turns the current call with number back into an audio call (re-INVITE without video). */
    public void switchToAudioCall(String number) {
        sendReinvite(false);
    }

    private void sendReinvite(boolean video) {
        // Only a connected call can be switched.
        if (callState != CallState._200_OK) {
            return;
        }
        reinviteCseq = nextCseq();
        // Remembered so onReinviteResponse knows whether video was asked for.
        reinviteVideo = video;
        reinviteHold = false;
        ByteArray r = newRequest("INVITE", remoteUser.toString(), callId.toString(), reinviteCseq, fromTag.toString(), toTag.toString());
        appendBody(r, "application/sdp", sdp(video));
        send(socket, r);
    }

    /**
     * Tells the other side that the call is put on hold (its audio offered send-only, so the
     * other side stops sending) or taken off it, with a re-INVITE of the current call.
     */
    private void sendHold(boolean hold) {
        // Recorded at send time, so onTimer does not send the same change again on the next tick.
        holdSent = hold;
        reinviteCseq = nextCseq();
        reinviteVideo = callType == 1;
        reinviteHold = true;
        ByteArray r = newRequest("INVITE", remoteUser.toString(), callId.toString(), reinviteCseq, fromTag.toString(), toTag.toString());
        String description = sdp(reinviteVideo);
        appendBody(r, "application/sdp", hold ? description.replace("a=sendrecv", "a=sendonly") : description);
        send(socket, r);
    }

    private void onReinviteResponse(SipMessage response) {
        if (response.code < 200) {
            return;
        }
        // A 2xx is ACKed as a new transaction, a failure in the re-INVITE's own.
        sendAck(response, response.code < 300);
        reinviteCseq = 0;
        // A hold or resume changes neither callType nor the screens.
        if (reinviteHold) {
            reinviteHold = false;
            return;
        }
        if (response.code < 300) {
            // the answer's session says what the call is now: an offer of video may be answered with audio alone
            boolean video = response.body.contains("m=video");
            callType = video ? 1 : 0;
            dialerService.broadcastCallSwitch(video);
            if (reinviteVideo) {
                dialerService.broadcastVideoAccept(video ? 1 : 0);
            }
        } else if (reinviteVideo) {
            dialerService.broadcastVideoAccept(0);
        }
    }

    /** Tells to whether video is allowed on this side now (INFO, body "VideoStatus: n"). */
    public void sendCallSwitchUpdate(String user, String to, int voipAllowed) {
        // In a call the call's Call-ID is used, otherwise a new one; the CSeq comes from its own
        // counter.
        ByteArray r = newRequest("INFO", to, callState == CallState._200_OK ? callId.toString()
                : user + System.currentTimeMillis() + NetworkUtil.getUniqueSuffix(), infoCSeq++, newTag(), null);
        appendBody(r, "text/plain", "VideoStatus: " + voipAllowed + "\r\n");
        send(socket, r);
    }

    private void onIncomingInfo(SipMessage request, SocketAddress source) {
        respond(request, 200, "OK", source, null, null, null);
        // bodyFields lower-cases names, so "VideoStatus" is read as videostatus.
        String status = bodyFields(request.body).get("videostatus");
        if (status != null && NetworkUtil.isNumber(status)) {
            dialerService.broadcastVideoStatus(valueOr(SipMessage.userOf(request.header("From")), ""), Integer.parseInt(status.trim()));
        }
    }

    /** The file the current call with number (started at date) is recorded to. */
    public String startRecording(String number, long date) {
        File folder = new File(dialerService.getFilesDir(), "recordings");
        folder.mkdirs();
        // For example number 555 and date 42 give recordings/555_42.wav in the app's files folder.
        return new File(folder, number + "_" + date + ".wav").getAbsolutePath();
    }

    /**
     * Offers number a file transfer (INVITE with an application stream); its 200 OK starts the
     * sending on fileSenderQueue, a refusal fails it. The file is the queue entry of callId.
     */
    public void sendFileInvite(ByteArray number, IpAddress address, String callId) {
        // Stored before sending, so even a quick answer finds its entry.
        String fileBranch = newBranch();
        FileCall call = new FileCall(number.toString(), fileBranch, nextCseq());
        synchronized (fileCalls) {
            fileCalls.put(callId, call);
        }
        ByteArray r = new ByteArray(1500);
        r.append("INVITE sip:").append(number).append('@');
        appendSwitchHost(r);
        r.append(" SIP/2.0\r\n");
        appendVia(r, fileBranch);
        r.append("Max-Forwards: 70\r\n");
        r.append("From: ");
        appendFromAddress(r);
        r.append(";tag=").append(localTag).append("\r\n");
        r.append("To: <sip:").append(number).append('@');
        appendSwitchHost(r);
        r.append(">\r\n");
        r.append("Call-ID: ").append(callId).append("\r\n");
        r.append("CSeq: ").append(call.cseq).append(" INVITE\r\n");
        r.append("Contact: <sip:").append(userName).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
        // The file stream is offered send-only on localPort + 4.
        String sdp = "v=0\r\no=" + userName + " 0 0 IN IP4 " + localIp + "\r\ns=file\r\nc=IN IP4 " + localIp
                + "\r\nt=0 0\r\nm=application " + (localPort + 4) + " RTP/AVP 96\r\na=sendonly\r\n";
        appendBody(r, "application/sdp", sdp);
        send(socket, r);
    }

    /** Ends the file transfer callId: BYE once answered, CANCEL before. */
    public void endFileCall(String callId) {
        FileCall call;
        synchronized (fileCalls) {
            // Removed first, so a second call for the same id does nothing.
            call = fileCalls.remove(callId);
        }
        if (call == null) {
            return;
        }
        if (call.answered) {
            // The answer's To tag is used; newRequest adds Route lines since the tag is not null.
            ByteArray r = newRequest("BYE", call.number, callId, nextCseq(), localTag.toString(), call.toTag);
            r.append("Content-Length: 0\r\n\r\n");
            send(socket, r);
        } else {
            ByteArray r = new ByteArray(600);
            r.append("CANCEL sip:").append(call.number).append('@');
            appendSwitchHost(r);
            r.append(" SIP/2.0\r\n");
            // The CANCEL reuses the INVITE's branch and CSeq so it matches that transaction.
            appendVia(r, call.branch);
            r.append("From: ");
            appendFromAddress(r);
            r.append(";tag=").append(localTag).append("\r\n");
            r.append("To: <sip:").append(call.number).append('@');
            appendSwitchHost(r);
            r.append(">\r\n");
            r.append("Call-ID: ").append(callId).append("\r\nCSeq: ").append(call.cseq).append(" CANCEL\r\nContent-Length: 0\r\n\r\n");
            send(socket, r);
        }
    }

    private void onFileInviteResponse(String id, FileCall call, SipMessage response) {
        // Provisional answers and answers for another CSeq are ignored.
        if (response.code < 200 || response.cseqNumber() != call.cseq) {
            return;
        }
        sendAck(response, response.code < 300);
        if (response.code < 300) {
            call.answered = true;
            call.toTag = valueOr(SipMessage.tagOf(response.header("To")), "");
            // The receiver's address and port come from the application line of the answer's SDP.
            InetSocketAddress receiver = SipMessage.mediaAddressOf(response.body, "application");
            String path = null;
            synchronized (fileSenderQueue) {
                // The path of the queued entry with this Call-ID; with several matches the last
                // wins, and with none it stays null.
                for (FileQueueEntry entry : fileSenderQueue.fileQueue) {
                    if (id.equals(entry.callId)) {
                        path = entry.filePath;
                    }
                }
            }
            fileSenderQueue.startFileSending(localPort + 4, receiver, path, call.number, id);
        } else {
            // A refused transfer is forgotten so endFileCall does nothing for it.
            synchronized (fileCalls) {
                fileCalls.remove(id);
            }
            fileSenderQueue.failSendingWithReason(call.number, response.code + " " + response.reason, id);
        }
    }

    // ------------------------------------------------------------------ SIP dispatch

    private void handleSip(byte[] data, int length, SocketAddress source) {
        SipMessage message = SipMessage.parse(data, 0, length);
        if (message == null) {
            return;
        }
        if (message.request) {
            onRequest(message, source);
        } else {
            onResponse(message);
        }
    }

    private void onRequest(SipMessage request, SocketAddress source) {
        String method = request.method;
        if (method.equals("MESSAGE")) {
            onIncomingMessage(request, source);
        } else if (method.equals("UPDATE")) {
            onIncomingUpdate(request, source);
        } else if (method.equals("NOTIFY")) {
            // Every NOTIFY is answered; only presence events are stored.
            respond(request, 200, "OK", source, null, null, null);
            if (valueOr(request.header("Event"), "").toLowerCase(Locale.US).startsWith("presence")) {
                onPresence(valueOr(SipMessage.userOf(request.header("From")), ""), request.body);
            }
        } else if (method.equals("INVITE")) {
            onIncomingInvite(request, source);
        } else if (method.equals("ACK")) {
            // ACKs need no action or answer.
            Log.i("SIPProvider", "ACK for " + request.header("Call-ID"));
        } else if (method.equals("BYE")) {
            onIncomingBye(request, source);
        } else if (method.equals("CANCEL")) {
            onIncomingCancel(request, source);
        } else if (method.equals("INFO")) {
            onIncomingInfo(request, source);
        } else if (method.equals("OPTIONS")) {
            respond(request, 200, "OK", source, null, null, null);
        } else {
            // Any other method, such as SUBSCRIBE or PUBLISH arriving here, gets 501.
            respond(request, 501, "Not Implemented", source, null, null, null);
        }
    }

    private void onResponse(SipMessage response) {
        // Responses are routed by the method in CSeq and by Call-ID.
        String method = response.cseqMethod();
        String id = valueOr(response.header("Call-ID"), "");
        if (method.equals("REGISTER")) {
            // Only answers to this provider's own REGISTER binding are taken.
            if (id.equals(registerCallId)) {
                onRegisterResponse(response);
            }
        } else if (method.equals("MESSAGE")) {
            // A provisional answer leaves the message pending, so its resends go on.
            if (response.code < 200) {
                return;
            }
            PendingRequest pending;
            synchronized (pendingMessages) {
                // Removed on the first final answer, so later copies of it find nothing and are
                // ignored.
                pending = pendingMessages.remove(id + " " + response.cseqNumber());
            }
            if (pending != null) {
                onMessageResponse(response, pending);
            }
        } else if (method.equals("INVITE")) {
            // File-transfer Call-IDs are checked before the call's.
            FileCall file;
            synchronized (fileCalls) {
                file = fileCalls.get(id);
            }
            if (file != null) {
                onFileInviteResponse(id, file, response);
            } else if (id.equals(callId.toString())) {
                onInviteResponse(response);
            }
        } else if (method.equals("INFO")) {
            if (id.equals(forwardingCallId)) {
                onForwardingResponse(response);
            } else if (id.equals(commandCallId) && response.code >= 200) {
                // The answer's body is shown, or its code and reason when the body is empty.
                final String text = response.body.trim().length() > 0 ? response.body.trim() : response.code + " " + response.reason;
                dialerService.serviceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialerService.showToast(text);
                    }
                });
            } else if (id.equals(rateCallId) && response.code >= 200 && response.code < 300) {
                dialerService.broadcastDisplayRate(response.body.trim());
            }
        } else if (method.equals("REFER")) {
            if (response.code >= 200) {
                retransmissionThread.cancel(InCallRetransmissionThread.State.REFER);
            }
        } else if (method.equals("UPDATE") && response.code >= 200) {
            // the switch has taken a group this user created: the screens waiting for it open it
            String groupId = messageSender.groupCreations.remove(id);
            if (groupId != null && response.code < 300) {
                dialerService.broadcastMessageExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
            }
        }
    }

    /**
     * Sends the INVITE DialerService asked for and resends what has not been answered yet; in a
     * call, sends the hold state when onHold has changed and shows the call's duration each second.
     */
    private void onTimer() {
        long now = System.currentTimeMillis();
        // DialerService sets INVITE, and the next tick builds and sends the INVITE on this thread.
        if (callState == CallState.INVITE) {
            if (inviteBuffer.isEmpty()) {
                sendInvite();
            } else if (!provisionalReceived && now >= inviteNextResend) {
                if (inviteSends >= 7) {
                    dialerService.showCallError(408, "");
                    endCall(14, true);
                } else {
                    sendInviteBuffer();
                }
            }
        }
        if (callState == CallState._200_OK) {
            // A hold change waits while a re-INVITE is still out.
            if (onHold != holdSent && reinviteCseq == 0) {
                sendHold(onHold);
            }
            CallEntry entry = currentCallEntry;
            // Shown once a second from the time the call connected.
            if (entry != null && entry.startTime > 0 && now - lastDurationShown >= 1000L) {
                lastDurationShown = now;
                dialerService.broadcastDisplayDuration(DateFormatter.formatDuration(now - entry.startTime));
            }
        }
        // Failures are collected under the lock and written to the database after it is released.
        ArrayList<PendingRequest> failed = new ArrayList<PendingRequest>();
        synchronized (pendingMessages) {
            for (Iterator<PendingRequest> i = pendingMessages.values().iterator(); i.hasNext(); ) {
                PendingRequest pending = i.next();
                if (pending.nextAt > now) {
                    continue;
                }
                if (pending.sends >= 7) {
                    i.remove();
                    failed.add(pending);
                } else {
                    resend(pending);
                }
            }
        }
        for (PendingRequest pending : failed) {
            DataHelper data = DataHelper.getInstance(dialerService);
            if (pending.group) {
                data.updateGroupMessageDeliveryStatus(pending.callId, 404);
            } else {
                data.updateDeliveryStatus(pending.callId, 404);
            }
        }
    }

    // ------------------------------------------------------------------ building

    int nextCseq() {
        // Pre-increment: starting from 1, the first number given out is 2.
        return ++cseq;
    }

    static String newBranch() {
        ByteArray b = new ByteArray(30);
        b.append("z9hG4bK");
        appendRandom(b);
        return b.toString();
    }

    static String newTag() {
        ByteArray b = new ByteArray(12);
        appendRandom(b);
        return b.toString();
    }

    void appendVia(ByteArray r, String viaBranch) {
        // The transport named in Via follows the stream: UDP without one, TLS or TCP with one.
        r.append("Via: SIP/2.0/").append(stream == null ? "UDP" : tlsActive ? "TLS" : "TCP").append(' ')
                .append(localIp).append(':').append(localPort).append(";rport;branch=").append(viaBranch).append("\r\n");
    }

    private void appendFromAddress(ByteArray r) {
        // The display name is left out when it is empty.
        if (!displayName.isEmpty()) {
            r.append('"').append(displayName).append("\" ");
        }
        r.append("<sip:").append(userName).append('@');
        appendSwitchHost(r);
        r.append('>');
    }

    /**
     * Start of a request to user at the switch: request line, Via, Max-Forwards, From (tag),
     * To (remoteTag when in a call), Call-ID, CSeq, Contact, the call's Route lines for in-call
     * requests and User-Agent. The caller adds its headers and the body (or Content-Length: 0).
     */
    ByteArray newRequest(String method, String user, String requestCallId, int sequence, String tag, String remoteTag) {
        ByteArray r = new ByteArray(1500);
        r.append(method).append(" sip:").append(user).append('@');
        appendSwitchHost(r);
        r.append(" SIP/2.0\r\n");
        appendVia(r, newBranch());
        r.append("Max-Forwards: 70\r\n");
        r.append("From: ");
        appendFromAddress(r);
        r.append(";tag=").append(tag).append("\r\n");
        r.append("To: <sip:").append(user).append('@');
        appendSwitchHost(r);
        r.append('>');
        // A null or empty remoteTag leaves To untagged.
        if (!TextUtils.isEmpty(remoteTag)) {
            r.append(";tag=").append(remoteTag);
        }
        r.append("\r\n");
        r.append("Call-ID: ").append(requestCallId).append("\r\n");
        r.append("CSeq: ").append(sequence).append(' ').append(method).append("\r\n");
        r.append("Contact: <sip:").append(userName).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
        // An empty remoteTag still adds the Route lines, as when a file transfer ends with no tag
        // known.
        if (remoteTag != null) {
            r.append(routeHeader);
        }
        r.append("User-Agent: ").append(userAgent).append("\r\n");
        return r;
    }

    /** Content-Type (when there is a body), Content-Length, the empty line and the body. */
    static void appendBody(ByteArray r, String contentType, String body) {
        // Content-Length counts UTF-8 bytes, so "é" counts 2.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            r.append("Content-Type: ").append(contentType).append("\r\n");
        }
        r.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
        r.append(bytes);
    }

    /**
     * Answers request with code: its Via, From, To (with tag when it has none), Call-ID and CSeq,
     * then the body. Goes to where the request came from (the stream when source is null).
     */
    private void respond(SipMessage request, int code, String reason, SocketAddress source, String tag,
                         String contentType, String body) {
        ByteArray r = new ByteArray(1000);
        r.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        // Every Via is copied in order, so the response goes back along the request's path.
        for (String via : request.headers("Via")) {
            r.append("Via: ").append(via).append("\r\n");
        }
        r.append("From: ").append(valueOr(request.header("From"), "")).append("\r\n");
        String to = valueOr(request.header("To"), "");
        r.append("To: ").append(to);
        // 100 Trying never gets a tag; other codes get the given tag, or localTag when none is
        // given.
        if (code > 100 && SipMessage.tagOf(to) == null) {
            r.append(";tag=").append(tag != null ? tag : localTag.toString());
        }
        r.append("\r\n");
        r.append("Call-ID: ").append(valueOr(request.header("Call-ID"), "")).append("\r\n");
        r.append("CSeq: ").append(valueOr(request.header("CSeq"), "")).append("\r\n");
        // Only a 2xx to an INVITE carries Contact, the address later in-call requests are sent to.
        if (request.method.equals("INVITE") && code >= 200 && code < 300) {
            r.append("Contact: <sip:").append(userName).append('@').append(localIp).append(':').append(localPort).append(">\r\n");
        }
        r.append("User-Agent: ").append(userAgent).append("\r\n");
        appendBody(r, contentType, body);
        // A null source means the request came over the stream, so the answer goes back through
        // send.
        if (source == null) {
            send(socket, r);
        } else {
            sendPacket(socket, r, source);
        }
    }

    /** "Name: value" lines of a text body, by lower-case name. */
    static Map<String, String> bodyFields(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        if (body != null) {
            // Split at the first colon, so "Note: a:b" gives note = a:b; a repeated name keeps its
            // last value.
            for (String line : body.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    fields.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
        }
        return fields;
    }

    /** One SIP request or response, parsed from the bytes of a datagram or of the stream. */
    private static final class SipMessage {
        final ByteArray raw;
        boolean request;
        String method = "";
        int code;
        String reason = "";
        final ArrayList<String[]> headerList = new ArrayList<String[]>();
        String body = "";

        private SipMessage(ByteArray raw) {
            this.raw = raw;
        }

        /**
         * RFC 3261 compact header names, with "o" for Event, mapped to full names during parsing.
         */
        private static final String[][] COMPACT = {{"i", "Call-ID"}, {"f", "From"}, {"t", "To"}, {"v", "Via"},
                {"l", "Content-Length"}, {"c", "Content-Type"}, {"m", "Contact"}, {"o", "Event"}};

        /** The message in data[offset, offset + length), or null when it is not SIP. */
        static SipMessage parse(byte[] data, int offset, int length) {
            SipMessage m = new SipMessage(new ByteArray(data, offset, length));
            int end = m.raw.iTelStrstr("\r\n\r\n");
            // Without a blank line the whole datagram counts as headers and there is no body.
            int headEnd = end < 0 ? length : end;
            String head = new String(data, offset, headEnd);
            String[] lines = head.split("\r\n");
            if (lines.length == 0) {
                return null;
            }
            // At most three parts, so a reason such as "Not Found" stays whole.
            String[] first = lines[0].split(" ", 3);
            if (first.length < 2) {
                return null;
            }
            if (first[0].startsWith("SIP/")) {
                try {
                    m.code = Integer.parseInt(first[1]);
                } catch (NumberFormatException e) {
                    return null;
                }
                m.reason = first.length > 2 ? first[2] : "";
            } else {
                m.request = true;
                m.method = first[0];
            }
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                // A line starting with a space or tab continues the previous header value.
                if ((line.startsWith(" ") || line.startsWith("\t")) && !m.headerList.isEmpty()) {
                    String[] last = m.headerList.get(m.headerList.size() - 1);
                    last[1] = last[1] + " " + line.trim();
                    continue;
                }
                int colon = line.indexOf(':');
                // Lines with no name before a colon are skipped.
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                for (String[] compact : COMPACT) {
                    if (compact[0].equalsIgnoreCase(name)) {
                        name = compact[1];
                    }
                }
                m.headerList.add(new String[]{name, line.substring(colon + 1).trim()});
            }
            if (end >= 0) {
                int bodyStart = end + 4;
                int declared = (int) m.longHeader("Content-Length", -1);
                // A declared length is capped at the bytes present: 500 declared with 120 bytes
                // left gives 120; with no Content-Length, everything after the blank line is the
                // body.
                int bodyLength = declared < 0 ? length - bodyStart : Math.min(declared, length - bodyStart);
                if (bodyLength > 0) {
                    try {
                        m.body = new String(data, offset + bodyStart, bodyLength, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        m.body = new String(data, offset + bodyStart, bodyLength);
                    }
                }
            }
            return m;
        }

        /** The first value of header name (any letter case), or null. */
        String header(String name) {
            // Compact names were expanded while parsing, so full names find them too.
            for (String[] h : headerList) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        /** Every value of header name, in order; values joined by commas count one each. */
        ArrayList<String> headers(String name) {
            ArrayList<String> values = new ArrayList<String>();
            for (String[] h : headerList) {
                if (h[0].equalsIgnoreCase(name)) {
                    // Splits at commas outside quotes and angle brackets: `<sip:a@h;lr>,
                    // <sip:b@h>` gives two values.
                    for (String value : h[1].split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^<]*>)")) {
                        values.add(value.trim());
                    }
                }
            }
            return values;
        }

        long longHeader(String name, long fallback) {
            String value = header(name);
            try {
                // Only the first token counts: "3600;refresher=uac" gives 3600.
                return value == null ? fallback : Long.parseLong(value.trim().split("[\\s;]")[0]);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** Declared body length; 0 when the header is missing. */
        int contentLength() {
            return (int) longHeader("Content-Length", 0);
        }

        int cseqNumber() {
            String cseq = header("CSeq");
            try {
                // "12 INVITE" gives 12; a missing or malformed CSeq gives -1.
                return cseq == null ? -1 : Integer.parseInt(cseq.trim().split("\\s+")[0]);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String cseqMethod() {
            String cseq = header("CSeq");
            String[] parts = cseq == null ? new String[0] : cseq.trim().split("\\s+");
            // Upper-cased, so onResponse's comparisons ignore letter case.
            return parts.length > 1 ? parts[1].toUpperCase(Locale.US) : "";
        }

        /** The expires the switch granted: Contact's parameter, else the Expires header, else fallback. */
        int expires(int fallback) {
            String contact = header("Contact");
            if (contact != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(";\\s*expires\\s*=\\s*(\\d+)",
                        java.util.regex.Pattern.CASE_INSENSITIVE).matcher(contact);
                if (m.find()) {
                    // A Contact expires parameter is preferred to the Expires header.
                    return Integer.parseInt(m.group(1));
                }
            }
            return (int) longHeader("Expires", fallback);
        }

        /** The user part of the sip: URI in a From/To/Contact value or a request URI, or null. */
        static String userOf(String value) {
            if (value == null) {
                return null;
            }
            int start = value.indexOf("sip:");
            if (start < 0) {
                // For "sips:" the start is moved one character on, so adding 4 below skips all
                // five characters.
                start = value.indexOf("sips:") >= 0 ? value.indexOf("sips:") + 1 : -1;
            }
            if (start < 0) {
                return null;
            }
            start += 4;
            int at = value.indexOf('@', start);
            int stop = value.length();
            for (char c : new char[]{'>', ';', ' '}) {
                int i = value.indexOf(c, start);
                if (i >= 0 && i < stop) {
                    stop = i;
                }
            }
            // "\"Ann\" <sip:555@host;tag=1>" gives 555; a URI with no '@' before '>', ';' or a
            // space gives null.
            return at >= 0 && at < stop ? value.substring(start, at) : null;
        }

        /** The display name before the URI of a From value, without quotes; "" when none. */
        static String displayNameOf(String value) {
            if (value == null) {
                return "";
            }
            int angle = value.indexOf('<');
            // A value starting with '<' has no display name and gives "".
            return angle > 0 ? value.substring(0, angle).replace("\"", "").trim() : "";
        }

        static String tagOf(String value) {
            return paramOf(value, "tag");
        }

        static String branchOf(String via) {
            return paramOf(via, "branch");
        }

        private static String paramOf(String value, String name) {
            if (value == null) {
                return null;
            }
            // The parameter's value ends at ';', '>', ',' or whitespace, and the name is matched
            // in any case.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(";\\s*" + name + "=([^;>,\\s]+)",
                    java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value);
            return m.find() ? m.group(1) : null;
        }

        /** The ';'-separated values of a header such as the fan-out list. */
        static LinkedHashSet<String> list(String value) {
            LinkedHashSet<String> items = new LinkedHashSet<String>();
            if (value != null) {
                // Both ';' and ',' separate values; blanks and repeats are dropped, order is kept.
                for (String item : value.split("[;,]")) {
                    if (item.trim().length() > 0) {
                        items.add(item.trim());
                    }
                }
            }
            return items;
        }

        /** Name of the first video codec an SDP offers (a=rtpmap of the video line), or null. */
        static String videoCodecOf(String sdp) {
            int video = sdp.indexOf("m=video");
            if (video < 0) {
                return null;
            }
            // Only rtpmap lines from the video line onward are searched, so the audio codecs
            // before it are skipped.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("a=rtpmap:\\d+\\s+([^/\\s]+)").matcher(sdp.substring(video));
            return m.find() ? m.group(1) : null;
        }

        /** Address and port of an SDP's media line of the given kind, or null. */
        static InetSocketAddress mediaAddressOf(String sdp, String kind) {
            // The first c= line of the whole SDP is used, not a media-level one, with the port of
            // the first line of the given kind.
            java.util.regex.Matcher host = java.util.regex.Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
            java.util.regex.Matcher port = java.util.regex.Pattern.compile("m=" + kind + " (\\d+)").matcher(sdp);
            if (!host.find() || !port.find()) {
                return null;
            }
            return new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
        }
    }
}
