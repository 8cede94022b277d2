/*
 * Runs as a long-lived Android service that owns the SIP provider and connects it to the app's
 * screens. Screens send local broadcasts carrying one keyed extra, and dialerGuiReceiver turns
 * each into a call, message, group, file-transfer or settings action, usually on a new thread or
 * on serviceHandler's background looper. System broadcasts for connectivity, screen on/off and
 * shutdown, a contacts ContentObserver and a phone-state listener decide when to pause, resume or
 * rebuild registration. Static fields such as instance, contactMap, lastContactList and
 * pendingMessages are shared with other classes. onCreate must finish (prefs, serviceHandler,
 * instance) before most methods work, and results go back to the UI as LocalBroadcastManager
 * intents.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.signaling.SignalingConnection;
import com.elvalio.itelmobiledialer.databaseentry.CallEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.e2eencryption.E2EMessenger;
import com.elvalio.itelmobiledialer.e2eencryption.PublicKeyBroadcaster;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;
import com.elvalio.itelmobiledialer.home.CallLogFragment;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.ims.LocationRequestDetector;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.media.BluetoothAudioHelper;
import com.elvalio.itelmobiledialer.media.DtmfSender;
import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.model.ChatMessage;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageSender;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.processor.SignupManager;
import com.elvalio.itelmobiledialer.processor.SmsHandler;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;
import com.elvalio.itelmobiledialer.processor.contactsearch.SearchContactUtil;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.contact.AccountAuthenticatorService;
import com.elvalio.itelmobiledialer.service.gcm.GCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.SubscriptionQueue;
import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UnseenImsNotifier;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.testunit.TestUnitHelper;
import com.elvalio.itelmobiledialer.util.ActionBroadcaster;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppStateUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactMap;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;
import com.elvalio.itelmobiledialer.util.DialNumberUtil;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.SettingsMigrator;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.elvalio.itelmobiledialer.xdatabase.MessageStatusDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseEvents;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the ProfileStorage listener interfaces so that every upload or download started below
 * can pass this service as its listener. Progress and finish callbacks then land in
 * onUploadProgress, onDownloadProgress, onUploadFinished and onDownloadFinished.
 */
public class DialerService extends Service implements ProfileStorage.TransferProgressListener, ProfileStorage.TransferFinishListener, ProfileStorage.SendStatusListener,
        ProfileStorage.IncomingMessageListener {
	/**
	 * Numbers read from the private serialized file LAST_CONTACT.txt by LastContactLoader. It is
	 * null until a load has run and is nulled again by manualSubscription before it reloads. The
	 * contact observer appends newly seen numbers to it.
	 */
	public static volatile List<String> lastContactList;

	/**
	 * Map of contact numbers to names, rebuilt by LastContactLoader from the device contacts. The
	 * loader sets it to null when it starts, so a reader during a load can see null. contactsLock
	 * is notified once the map is ready.
	 */
	public static volatile ContactMap<String, String> contactMap;
	public static boolean isSmsPending = false;
	public static boolean isCallThroughActive = false;
	public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
	public static String serverUrl = "http://203.0.113.16/app/";
	/**
	 * Set to false only in onDestroy. connectSipProvider shows the network-unavailable notice only
	 * when this is false and there is no network.
	 */
	public static volatile boolean serviceRunning = true;
	/**
	 * Set in onCreate after the permission check passes and cleared at the end of onDestroy.
	 * ServiceHandler, LocalBinder and several static helpers read it, so they see null before
	 * setup finishes or after teardown.
	 */
	public static DialerService instance = null;
	public static volatile boolean isActive = true;
	public static volatile boolean isForeground = false;
	public static Object syncLock = new Object();
	public static String presenceStatus = "";
	public static String lastCallNumber = "";
	public static boolean isFirstLaunch = true;
	public static boolean isCallEnded = false;
	public static boolean isCalling = false;
	public static boolean isInCall = false;
	/**
	 * Set by markContactsReady whenever outgoingCallReceiver fires, which includes the broadcast
	 * that placeCallThroughCarrier sends.
	 */
	private static boolean isContactsReady = false;
	public static boolean isCallThrough = false;
	/**
	 * LastContactLoader calls notify on this object after contactMap is rebuilt, so a thread
	 * waiting on it wakes once the contacts are loaded.
	 */
	public final static Object contactsLock = new Object();
	/**
	 * Set while LastContactLoader runs. A second load started in that window returns at once
	 * without reading anything.
	 */
	private static volatile boolean isLoadingContacts = false;
	/**
	 * Set true by placeCall and false by placeCallThroughCarrier, so it records which path the
	 * most recent outgoing call took.
	 */
	public static boolean useVoip = true;
	/**
	 * Rolling list of the notification lines shown for unread messages, holding at most 10
	 * entries. It is cleared when the matching conversation is on screen and in onDestroy.
	 */
	public static ArrayList<String> pendingMessages = new ArrayList<String>();
	public String lastNumber;
	/**
	 * Fetched again from CallNotificationBuilder.getInstance each time a notification is shown.
	 * onDestroy uses it, when set, to cancel every notification.
	 */
	public CallNotificationBuilder notificationHelper;
	/**
	 * Cleared in onStartCommand whenever the start intent does not carry the got_push extra.
	 */
	public boolean isPushHandled;
	private ContentResolver contentResolver;
	private DefaultRingtone ringtonePlayer;
	/**
	 * Created lazily by SipInitializer on a worker thread and set to null by closeSipProvider on
	 * another thread. Callers therefore check it for null before each use.
	 */
	public SIPProvider sipProvider;
	public SharedPreferences prefs;
	/**
	 * The contact observer treats a null value here the same as a value with IM enabled. callivr
	 * and placeCallThroughCarrier read IVR_EXTENSION and CALLTHROUGH from it.
	 */
	public StunInfo stunInfo;
	public ArrayList<String> registeredNumbers;
	/**
	 * Created in onCreate before connectSipProvider runs, because SipInitializer assigns the
	 * provider into it. Its block and unblock receiver is registered in onCreate and unregistered
	 * in onDestroy.
	 */
	BlockListManager contactBlockHandler;
	/**
	 * Bound in onCreate to the looper of a dedicated HandlerThread, so posted work runs off the
	 * main thread in order. It stays null when onCreate went to the permission screen, and
	 * onDestroy reads that null as the sign that nothing was set up.
	 */
	public ServiceHandler serviceHandler = null;

	/**
	 * Returned to every bound client. LocalBinder hands out the static instance rather than this
	 * binder's outer object.
	 */
	private final IBinder binder = new LocalBinder();
	private CallStateListener phoneStateListener = new CallStateListener();
	/**
	 * One shared Runnable. Each connectSipProvider call starts a new Thread on it, so two
	 * initializations can overlap.
	 */
	private SipInitializer sipInitTask = new SipInitializer();
	private ArrayList<String> pendingNumbers = null;

	/**
	 * Refreshes the app badge when a missed-call count or unseen-IM count signal arrives. Any
	 * other dashboard extra is ignored.
	 */
	private BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				if (bundle.containsKey("TYPE_MISSED_CALL_COUNT_SIGNAL") || bundle.containsKey("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
					AppStateUtil.updateBadge();
				}
			}
		}
	};
	private boolean pendingFlag = false;

	/**
	 * Registered with the system in onCreate for the outgoingcall action that
	 * placeCallThroughCarrier broadcasts. It only marks the contacts as ready.
	 */
	BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			markContactsReady();
		}
	};

	/**
	 * Reacts to network changes. The work runs on a new thread because it sends packets and may
	 * reconnect the provider, which must not block onReceive on the main thread.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Nothing happens until the provider has been started at least
								// once.
								if (SIPProvider.started) {
									// Rebuilds the provider when none exists or its socket is
									// closed. connectSipProvider creates it on yet another thread,
									// so the read on the next line may still see the old value.
									if (sipProvider == null || !sipProvider.isSocketOpen()) {
										connectSipProvider();
									}

									SIPProvider provider = sipProvider;

									// The whole address-change handling below runs only when the
									// provider's networkChangeHandling flag is set.
									if (provider.networkChangeHandling) {
										// The current local IP address, wrapped so it can be
										// compared with the address from the last registration.
										ByteArray networkKey = new ByteArray(NetworkUtil.getIpAddress());

										// With no network the UI shows the unregistered state
										// (status text 3 in getCallStatusText), the registered
										// flag drops and the retry counter restarts from zero.
										if (!NetworkUtil.isNetworkAvailable(provider.dialerService)) {
											provider.dialerService.broadcastRegistrationImage(false);
											provider.dialerService.broadcastDisplayStatus(provider.dialerService.getCallStatusText(3));
											SIPProvider.registered = false;
											provider.retryCount = 0;
										}

										// re-register when the local address has changed
										if (provider.lastIpAddress == null || !provider.lastIpAddress.equals(networkKey)) {
											// Stores the new address first, so a second change
											// event for the same address does not register twice.
											// It then moves the provider to state 1, resumes a
											// paused registration and sends a REGISTER with the
											// normal expiry.
											provider.lastIpAddress = networkKey;
											provider.setRegistrationState(1);

											if (provider.isRegistrationPaused())
												provider.resumeRegistration();

											provider.sendRegistration(SIPProvider.REGISTRATION_EXPIRES);

											// Switches signalling transport after the address
											// change. If TLS is configured but not active, a TLS
											// connection is opened. If TCP is configured while TLS
											// is active, the provider moves to TCP.
											if (SIPProvider.getStunInfo().useTLSforSignaling && !SIPProvider.tlsActive) {
												provider.connectTls(true);
											} else if (SIPProvider.getStunInfo().useTCPforSignaling && SIPProvider.tlsActive) {
												provider.connectTcp(true);
											}
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Posted to serviceHandler for a signup request. It builds signup request 100 with no payload,
	 * and only when both the provider and its signupManager exist.
	 */
	Runnable signupRunnable = new Runnable() {
		@Override
		public void run() {
			if (sipProvider != null) {
				if (sipProvider.signupManager != null)
					sipProvider.signupManager.buildPacket(100, null);
			}
		}
	};

	/**
	 * Sends signup request 101 with the PIN held under TEMP_PIN. onSignupSuccess later copies that
	 * same value into the session password.
	 */
	Runnable pinRunnable = new Runnable() {
		@Override
		public void run() {
			sipProvider.signupManager.buildPacket(101, prefs.getString("TEMP_PIN", ""));
		}
	};

	Runnable voiceCallRunnable = new Runnable() {
		@Override
		public void run() {
			sipProvider.signupManager.buildPacket(102, null);
		}
	};

	/**
	 * Publishes the presence status and note held in UserSession. The changestatus command posts
	 * it only while registered.
	 */
	Runnable statusRunnable = new Runnable() {
		@Override
		public void run() {
			sipProvider.sendPresence(UserSession.getPresenceStatus(), UserSession.getPresenceNote());
		}
	};

	/**
	 * Screen on: resumes a paused registration if the socket is still open, or reconnects when
	 * there is no provider or its socket is closed. An active, open registration is left alone.
	 * Screen off: calls pauseRegistration, which acts only when no call is under way.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.i("DialerService", "Screen is ON: " + Intent.ACTION_SCREEN_ON);
				if (sipProvider != null && sipProvider.isRegistrationPaused() && sipProvider.isSocketOpen()) {
					sipProvider.resumeRegistration();
				} else if (sipProvider == null || !sipProvider.isSocketOpen()) {
					connectSipProvider();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.i("DialerService", "Screen is OFF: " + Intent.ACTION_SCREEN_OFF);
				pauseRegistration();
			}
		}
	};
	/**
	 * Main command dispatcher for the app's screens. Each intent is expected to carry one key, and
	 * the first key matched in this else-if chain wins, so order matters if a bundle carries
	 * several. The whole body sits in one try/catch, so a missing or unparsable extra is printed
	 * and the command dropped.
	 */
	private BroadcastReceiver dialerGuiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// requesttype values are compared without case. Values other than signup,
					// voicecall and pinverification are ignored.
					if (bundle.containsKey("requesttype")) {
						String req = bundle.getString("requesttype");
						Log.i("DialerService", "Got signup makeRequest: " + req);
						if (req != null) {
							if (req.equalsIgnoreCase("signup")) {

								serviceHandler.post(signupRunnable);

							} else if (req.equalsIgnoreCase("voicecall")) {

								serviceHandler.post(voiceCallRunnable);

							} else if (req.equalsIgnoreCase("pinverification")) {

								serviceHandler.post(pinRunnable);
							}
						}
					} else if (bundle.containsKey("login_request")) {
						// connectSipProvider creates the provider on another thread, so login
						// starts here only if a provider already existed or was created in the
						// meantime.
						if (sipProvider == null) {
							connectSipProvider();
						}
						if (sipProvider != null) {
							SIPProvider provider = sipProvider;
							// Clears a previous cancellation before the login task is started on
							// its own thread.
							provider.loginCancelled = false;
							new Thread(provider.loginTask).start();
						}

					} else if (bundle.containsKey("shownumber")) {

						String number = bundle.getString("shownumber");
						broadcastNumberUpdate(number);

					} else if (bundle.containsKey("callswitchupdate")) {
						// The number, the video flag and the user number are read on the receiver
						// thread, then sent on a new thread.
						final String number = bundle.getString("callswitchupdate");
                        final int voipAllowedFlag = bundle.getInt("videostatus");
                        final String userNumber = getUserNumber();

						new Thread(new Runnable() {
							@Override
							public void run() {
								if (sipProvider != null) {
									sipProvider.sendCallSwitchUpdate(userNumber, number, voipAllowedFlag);
								}
							}
						}).start();
					} else if (bundle.containsKey("startcall")) {

						String number = bundle.getString("startcall");
						// callType 0 is audio and 1 is video throughout (startvideocall passes 1).
						// Free calls pass the number through processNumber first.
						startCall(DialerService.this, processNumber(number), 0, false);
					} else if (bundle.containsKey("startvideocall")) {

						String number = bundle.getString("startvideocall");
						startCall(DialerService.this, processNumber(number), 1, false);
					} else if (bundle.containsKey("startpaidcall")) {

						String number = bundle.getString("startpaidcall");
						// Paid calls pass the number exactly as received, without processNumber.
						startCall(DialerService.this, number, 0, true);
					} else if (bundle.containsKey("callivr")) {

						// The return leaves onReceive entirely when no IVR extension is
						// configured.
						if (stunInfo.IVR_EXTENSION.length == 0) {
							return;
						}
						String ivrNumber = stunInfo.IVR_EXTENSION.toString();
						startCall(DialerService.this, ivrNumber, 0, false);

					} else if (bundle.containsKey("acceptcall")) {

						// An empty number with the current callType. startCall sees the pending
						// INVITE and takes the accept path instead of dialling.
						startCall(DialerService.this, "", SIPProvider.callType, false);
					} else if (bundle.containsKey("rejectcall")) {

						rejectCall(DialerService.this);
					} else if (bundle.containsKey("sendsms")) {

						// Sends one SMS per recipient in to1. Each gets a message id of recipient,
						// current time and a unique suffix. Bodies are cut to 1000 characters, so
						// a 1500-character text sends only its first 1000. A recipient that
						// normalizes to an empty string is skipped.
						String[] numbers = bundle.getStringArray("to1");
						String text = bundle.getString("compose");

						if (sipProvider != null && numbers != null) {
							for (String number : numbers) {
								SmsHandler smsHandler = sipProvider.smsHandler;
								String to = processNumber(number);
								String displayName = getUserDisplayName().replaceAll("\"", "");
								String body = text.length() > 1000 ? text.substring(0, 1000) : text;
								String opCode = smsHandler.provider.dialerService.getOpCode();
								String password = getPassword();
								String user = getUserNumber();
								ByteArray opCodeBytes = new ByteArray(opCode);
								ByteArray userBytes = new ByteArray(user);
								ByteArray toBytes = new ByteArray(to);
								ByteArray passwordBytes = new ByteArray(password);
								ByteArray nameBytes = new ByteArray(displayName);
								ByteArray bodyBytes = new ByteArray(body);
								if (toBytes.length != 0) {
									ByteArray messageId = new ByteArray().append(toBytes).append(System.currentTimeMillis())
											.append(NetworkUtil.getUniqueSuffix());
									// The handler's shared buffer is reset before each send thread
									// starts.
									smsHandler.buffer.reset();
									smsHandler.new SmsSendThread(opCodeBytes, userBytes, toBytes, passwordBytes, nameBytes, bodyBytes, messageId).start();
								}
							}
						}
					} else if (bundle.containsKey("startsms")) {

						String number = bundle.getString("startsms");
						openSmsActivity(DialerService.this, processNumber(number));
					} else if (bundle.containsKey("creategroup")) {

						// groupInfo[0] and [1] go straight to createGroup. The optional
						// groupInfo[2] is the encryption flag, and a missing or non-numeric value
						// falls back to 0.
						String[] groupInfo = bundle.getStringArray("creategroup");

						int encryptedFlag = 0;
						if (groupInfo.length >= 3) {
							try {
								encryptedFlag = Integer.parseInt(groupInfo[2]);
							} catch (Exception ex) {
								ex.printStackTrace();
								encryptedFlag = 0;
							}
						}

						sipProvider.createGroup(groupInfo[0], groupInfo[1], "1", encryptedFlag);

					} else if (bundle.containsKey("startims")) {

						String number = bundle.getString("startims");
						openMessageActivity(DialerService.this, processNumber(number));
					} else if (bundle.containsKey("startgroupims")) {

						String groupID = bundle.getString("startgroupims");
						openGroupMessage(DialerService.this, groupID);
					} else if (bundle.containsKey("outgoingmessage")) {

						// Layout is data[0] number, data[1] text and optional data[2] encryption
						// flag. A non-numeric flag throws here and the outer catch drops the
						// message. Sending to one's own number shows a toast instead.
						final String[] data = bundle.getStringArray("outgoingmessage");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (data != null && data[0] != null && data[0].length() != 0) {
							String number = NetworkUtil.normalizeNumber(data[0]);
							int encryptedFlag = 0;
							if (data.length >= 3) {
								encryptedFlag = Integer.parseInt(data[2]);
							}
							if (!number.equals(UserSession.getUserNumber())) {
								messageServiceBridge.sipProvider.sendMessage(number, data[1], false, encryptedFlag);
							} else {
								AppLog.show(AppContextHolder.context.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
							}
						}

					} else if (bundle.containsKey("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE")) {
						// Layout is [0] number, [1] text, [2] flag, [3] quote preview, [4] quoted
						// message id and [5] quoted sender. Arrays shorter than six go to the same
						// branch as sending to oneself and show that toast.
						final String[] intent_data = bundle.getStringArray("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (intent_data != null && intent_data[0] != null && intent_data[0].length() != 0) {
							messageServiceBridge.logger.log("processOutGoingQuoteMessage message length = " + intent_data.length);
							String number = NetworkUtil.normalizeNumber(intent_data[0]);
							int encryptedFlag = 0;
							if (intent_data.length >= 3) {
								encryptedFlag = Integer.parseInt(intent_data[2]);
							}
							if (!number.equals(UserSession.getUserNumber()) && intent_data.length >= 6) {
								messageServiceBridge.logger.log("sending to sip provider....");
								messageServiceBridge.logger.log("number = " + number + ", data =" + intent_data[1] + ", quote data = "
										+ intent_data[3] + ", qcid =" + intent_data[4] + " quoteFromUser = " + intent_data[5]);
								messageServiceBridge.sipProvider.sendQuoteMessage(number, intent_data[1], false, encryptedFlag,
										new ByteArray(intent_data[3]), intent_data[5], intent_data[4], "");
							} else {
								AppLog.show(AppContextHolder.context.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
							}
						}
					} else if (bundle.containsKey("KEY_GROUP_QUOTED_OUTGOING_MESSAGE")) {
						// Same six-element layout as the single-chat quote above, but [0] is a
						// group id and the send is flagged as a group message.
						final String[] intent_data = bundle.getStringArray("KEY_GROUP_QUOTED_OUTGOING_MESSAGE");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (intent_data != null && intent_data[0] != null && intent_data[0].length() != 0) {
							messageServiceBridge.logger.log("processOutGoingGroupQuoteMessage message length = " + intent_data.length);
							String groupId = NetworkUtil.normalizeNumber(intent_data[0]);
							int encryptedFlag = 0;
							if (intent_data.length >= 3) {
								encryptedFlag = Integer.parseInt(intent_data[2]);
							}
							if (intent_data.length >= 6) {
								messageServiceBridge.logger.log("sending to sip provider....");
								messageServiceBridge.logger.log("groupId = " + groupId + ", data =" + intent_data[1] + ", quote data = "
										+ intent_data[3] + ", qcid =" + intent_data[4] + " quoteFromUser = " + intent_data[5]);
								messageServiceBridge.sipProvider.sendQuoteMessage(groupId, intent_data[1], true, encryptedFlag,
										new ByteArray(intent_data[3]), intent_data[5], intent_data[4], "");
							} else {
								AppLog.show(AppContextHolder.context.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
							}
						}
					} else if (bundle.containsKey("editoutgoingmessage")) {
						// Needs at least five elements. [0] is the number, [1] and [2] are passed
						// through, [3] is parsed as a long and [4] as an int. The optional [5] is
						// the encryption flag.
						final String[] data = bundle.getStringArray("editoutgoingmessage");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (data != null && data.length > 4 && data[0] != null && data[0].length() != 0) {
							String number = NetworkUtil.normalizeNumber(data[0]);
							int encryptedFlag = 0;
							if (data.length >= 6) {
								encryptedFlag = Integer.parseInt(data[5]);
							}
							if (!number.equals(UserSession.getUserNumber())) {
								messageServiceBridge.sipProvider.sendEditMessage(NetworkUtil.normalizeNumber(data[0]), data[1], data[2],
										Long.parseLong(data[3]), Integer.parseInt(data[4]), false, encryptedFlag);
							} else {
								AppLog.show(AppContextHolder.context.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
							}
						}
					} else if (bundle.containsKey("outgoingfile")) {

						// Layout is [0] recipient (longer than one character) and [1] file path.
						// The file must exist, be readable and be non-empty. The entry is logged
						// in the database with delivery status -1 and then queued. Its id is
						// number, time, unique suffix and path hash joined together.
						String[] intent_data = bundle.getStringArray("outgoingfile");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (intent_data != null && intent_data[0] != null && intent_data[0].length() > 1) {
							File file = new File(intent_data[1]);
							if (file.exists() && file.canRead() && file.length() > 0L) {
								FileSenderQueue fileSenderQueue = messageServiceBridge.sipProvider.fileSenderQueue;
								String number = intent_data[0];
								String filePath = intent_data[1];
								FileQueueEntry entry = new FileQueueEntry();
								entry.filePath = filePath;
								entry.timestamp = System.currentTimeMillis();
								entry.number = number;
								entry.groupId = "";
								entry.notification = 0;
								entry.content = fileSenderQueue.sipProvider.dialerService.getString(R.string.sending_a_file);
								entry.messageType = 0;
								entry.callId = number + System.currentTimeMillis() + NetworkUtil.getUniqueSuffix() + filePath.hashCode();
								entry.deliveryStatus = -1;
								DataHelper.getInstance(fileSenderQueue.sipProvider.dialerService).createFileLog(entry);
								fileSenderQueue.fileQueue.add(entry);
								Log.i("FileSenderQueue", "file added: " + entry.number + " " + entry.filePath + " " + entry.callId);
								try {
									// Starts a fresh worker when none exists or the previous one
									// has ended.
									if (fileSenderQueue.senderThread == null || !fileSenderQueue.senderThread.isAlive()) {
										fileSenderQueue.senderThread = fileSenderQueue.new QueueWorker();
										fileSenderQueue.senderThread.start();
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// Wakes a worker waiting on the queue's monitor. notify must be
								// called while holding that monitor.
								synchronized (fileSenderQueue) {
									fileSenderQueue.notify();
								}
							} else {
								AppLog.show(AppContextHolder.context.getString(R.string.sorry_file_sending_failed));
							}
						}

					} else if (bundle.containsKey("outgoinggroupmessage")) {

						// Unlike the single-chat branch, a non-numeric encryption flag here falls
						// back to 0 instead of aborting.
						final String[] data = bundle.getStringArray("outgoinggroupmessage");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (data != null && data[0] != null && data[0].length() != 0) {
							int encryptedFlag;
							if (data.length >= 3) {
								try {
									encryptedFlag = Integer.parseInt(data[2]);
								} catch (Exception ex) {
									ex.printStackTrace();
									encryptedFlag = 0;
								}
							} else {
								encryptedFlag = 0;
							}
							messageServiceBridge.sipProvider.sendMessage(NetworkUtil.normalizeNumber(data[0]), data[1], true, encryptedFlag);
						}

					} else if (bundle.containsKey("editoutgoinggroupmessage")) {

						// Same five-element layout as editoutgoingmessage, with [0] as the group
						// id and the group flag set.
						final String[] data = bundle.getStringArray("editoutgoinggroupmessage");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						if (data != null && data.length > 4 && data[0] != null && data[0].length() != 0) {
							String groupId = NetworkUtil.normalizeNumber(data[0]);
							int encryptedFlag = 0;
							if (data.length >= 6) {
								encryptedFlag = Integer.parseInt(data[5]);
							}
							if (!groupId.equals(UserSession.getUserNumber())) {
								messageServiceBridge.sipProvider.sendEditMessage(NetworkUtil.normalizeNumber(data[0]), data[1], data[2],
										Long.parseLong(data[3]), Integer.parseInt(data[4]), true, encryptedFlag);
							} else {
								AppLog.show(AppContextHolder.context.getString(R.string.you_shall_not_be_able_send_message_to_yourself));
							}
						}

					} else if (bundle.containsKey("changegroupname")) {
						// The encryption flag is parsed from data[2] before data[0] is checked.
						String[] data = bundle.getStringArray("changegroupname");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						int encryptedFlag = 0;
						if (data != null && data.length >= 3) {
							encryptedFlag = Integer.parseInt(data[2]);
						}
						if (data != null && data[0] != null && data[0].length() != 0) {
							SIPProvider provider = messageServiceBridge.sipProvider;
							String groupId = data[0];
							String subject = data[1];
							// The group id fills both the first and third arguments. The new
							// subject goes in the second.
							provider.messageSender.sendGroupUpdate(groupId, subject, groupId, "", "1", encryptedFlag,
									Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
						}

					} else if (bundle.containsKey("addgroupmember")) {
						String[] data = bundle.getStringArray("addgroupmember");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						int encryptedFlag = 0;
						if (data != null && data.length >= 3) {
							encryptedFlag = Integer.parseInt(data[2]);
						}
						if (data != null && data[0] != null && data[0].length() != 0) {
							SIPProvider provider = messageServiceBridge.sipProvider;
							String groupId = data[0];
							String member = data[1];
							provider.messageSender.sendGroupUpdate(groupId, "", groupId, member, "1", encryptedFlag,
									Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
						}

					} else if (bundle.containsKey("removegroupmember")) {
						String[] data = bundle.getStringArray("removegroupmember");
						MessageServiceBridge messageServiceBridge = MessageServiceBridge.getInstance();
						int encryptedFlag = 0;
						if (data != null && data.length >= 3) {
							encryptedFlag = Integer.parseInt(data[2]);
						}
						if (data != null && data[0] != null && data[0].length() != 0) {
							messageServiceBridge.sipProvider.removeGroupMember(data[0], data[1], "1", encryptedFlag);
						}

					} else if (bundle.containsKey("leavegroup")) {

                        // Removes the user's own number from the group, using the encryption state
                        // stored for that group.
                        String groupId = bundle.getString("leavegroup");
						int isGroupEncrypted = DataHelper.getInstance(DialerService.this).getGroupEncryptionState(groupId);
						sipProvider.removeGroupMember(groupId, getUserNumber(), "1", isGroupEncrypted);
					} else if (bundle.containsKey("fileupload")) {
						Log.i("Kato", "File Transfer in DialerService");
						String callerNumber = null, destinationNumber = null, filePath = null, callerName = null, fileName = null,
								fileIsGroup = "0";
						String[] fileTransferInfo = bundle.getStringArray("fileupload");
						if (fileTransferInfo != null && fileTransferInfo.length >= 4) {
							if (fileTransferInfo[0] != null) {
								callerNumber = fileTransferInfo[0];
							}
							if (fileTransferInfo[1] != null) {
								destinationNumber = fileTransferInfo[1];
							}
							if (fileTransferInfo[2] != null) {
								filePath = fileTransferInfo[2];
							}
							if (fileTransferInfo[3] != null) {
								callerName = fileTransferInfo[3];
							}
							if (fileTransferInfo.length >= 5 && fileTransferInfo[4] != null) {
								fileName = fileTransferInfo[4];
							}
							if (fileTransferInfo.length >= 6 && fileTransferInfo[5] != null) {
								fileIsGroup = fileTransferInfo[5];
							}
                            String user = getUserNumber();
                            String password = getPassword();
							// A missing caller name is sent as an empty string rather than
							// skipping the upload.
							if (callerName == null)
								callerName = "";
							if (callerNumber != null && destinationNumber != null && filePath != null) {
								Log.i("KatoHTTPFileMessage: ", filePath);
								Log.i("KatoHTTPFileMessage: ", "caption: " + fileName + "  filepath:" + filePath);
								ProfileStorage transfer = new ProfileStorage(DialerService.this);
								transfer.uploadFile(ProfileStorage.fileTransferUrl, user, password, callerNumber, destinationNumber, filePath, fileName, callerName, fileIsGroup,
										DialerService.this, DialerService.this);
							}
						} else {
							Toast.makeText(DialerService.this, R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
						}
					} else if (bundle.containsKey("fileuploadretry")) {
						String callerNumber = null, destinationNumber = null, filePath = null, callerName = null, fileName = "",
								fileIsGroup = "0";
						String[] fileTransferInfo = bundle.getStringArray("fileuploadretry");
						if (fileTransferInfo != null && fileTransferInfo.length >= 4) {
							if (fileTransferInfo[0] != null) {
								callerNumber = fileTransferInfo[0];
							}
							if (fileTransferInfo[1] != null) {
								destinationNumber = fileTransferInfo[1];
							}
							if (fileTransferInfo[2] != null) {
								filePath = fileTransferInfo[2];
							}
							if (fileTransferInfo[3] != null) {
								callerName = fileTransferInfo[3];
							}
							if (fileTransferInfo.length >= 5 && fileTransferInfo[4] != null) {
								fileName = fileTransferInfo[4];
							}
							if (fileTransferInfo.length >= 6 && fileTransferInfo[5] != null) {
								fileIsGroup = fileTransferInfo[5];
							}
                            String user = getUserNumber();
                            String password = getPassword();
							if (callerNumber != null && destinationNumber != null && filePath != null && callerName != null) {
								Log.i("KatoHTTPFileMessage: ", "caption: " + fileName + "  filepath:" + filePath + " callerID: " + callerName
										+ " groupID: " + destinationNumber);
								if (destinationNumber != null && destinationNumber.length() != 0) {
									DataHelper.getInstance(DialerService.instance).updateGroupMessageDeliveryStatus(callerName, -1);
								} else {
									DataHelper.getInstance(DialerService.instance).updateDeliveryStatus(callerName, -1);
								}
								ProfileStorage transfer = new ProfileStorage(DialerService.this);
								transfer.uploadFile(ProfileStorage.fileTransferUrl, user, password, callerNumber, destinationNumber, filePath, fileName, callerName, fileIsGroup,
										DialerService.this, DialerService.this);
							}
						} else {
							Toast.makeText(DialerService.this, R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
							DataHelper.getInstance(DialerService.instance).updateGroupMessageDeliveryStatus(null, 404);
						}
					} else if (bundle.containsKey("filedownloadretry")) {
						String callerNumber = null, destinationNumber = null, filePath = null, callerName = null, fileName = null;
						String[] fileTransferInfo = bundle.getStringArray("filedownloadretry");
						if (fileTransferInfo != null && fileTransferInfo.length >= 5) {
							if (fileTransferInfo[0] != null) {
								callerNumber = fileTransferInfo[0];
							}
							if (fileTransferInfo[1] != null) {
								destinationNumber = fileTransferInfo[1];
							}
							if (fileTransferInfo[2] != null) {
								filePath = fileTransferInfo[2];
							}
							if (fileTransferInfo[3] != null) {
								callerName = fileTransferInfo[3];
							}
							if (fileTransferInfo[4] != null) {
								fileName = fileTransferInfo[4];
							}
                            String user = getUserNumber();
                            String password = getPassword();
							if (callerNumber != null && destinationNumber != null && filePath != null && callerName != null) {
								String originalPath = "";

								// a retried path may carry the caption after the separator
								if (filePath.contains(":::::")) {
									// Example: "a.jpg:::::hello" splits into local path "a.jpg"
									// and "hello", which is only written to the log below.
									String[] retryFileName = filePath.split(":::::");
									originalPath = retryFileName[1];
									filePath = retryFileName[0];
								}
								if (destinationNumber != null && destinationNumber.length() != 0) {
									DataHelper.getInstance(DialerService.instance).updateGroupMessageDeliveryStatus(callerName, 2);
								} else {
									DataHelper.getInstance(DialerService.instance).updateDeliveryStatus(callerName, 2);
								}
								fileName = FileNameUtil.extractFileName(fileName);

								File destination = new File(ProfileStorage.getStorageDir(), fileName.toLowerCase());

								ProfileStorage transfer = new ProfileStorage(DialerService.this);
								transfer.downloadFile(ProfileStorage.fileTransferUrl, user, password, fileName, destination, callerName,
										!TextUtils.isEmpty(destinationNumber), DialerService.this, DialerService.this);
								DataHelper.getInstance(DialerService.instance).updateGroupMessageDeliveryStatus(callerName, 2);

								Log.w("KatoHTTPFileMessage: ", "caption: " + originalPath + " Local filepath:" + filePath + "  Server filepath:" + fileName
										+ " callerID: " + callerName + " groupID: " + destinationNumber);
							}
						} else {
							Toast.makeText(DialerService.this, R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
							DataHelper.getInstance(DialerService.instance).updateGroupMessageDeliveryStatus(null, 404);
						}
					} else if (bundle.containsKey("changestatus")) {

						// The dialpad is told first. The presence update follows only when a
						// provider exists and is registered.
						broadcastDialpadExtra("changestatus", "");
						if (sipProvider != null) {
							if (SIPProvider.registered) {
								serviceHandler.post(statusRunnable);
							}
						}

					} else if (bundle.containsKey("get_rate_duration")) {

						// The rate query is posted only when the provider has rate queries
						// enabled, and runs on the handler thread.
						final String number = bundle.getString("get_rate_duration");

						if (number != null) {
							if (SIPProvider.rateQueryEnabled) {
								serviceHandler.post(new Runnable() {

									@Override
									public void run() {
										if (sipProvider != null) {
											sipProvider.queryCallRate(number);
										}
									}
								});
							}
						}
					} else if (bundle.containsKey("from_call")) {
						// In-call controls sent by the call screen. Hold and mute only flip flags
						// that the provider and the audio sender read, and the sound branches do
						// nothing.
						String from_call = bundle.getString("from_call");
						if (from_call.equals("accept")) {
							startCall(DialerService.this, "", SIPProvider.callType, false);
						} else if (from_call.equals("reject")) {
							rejectCall(DialerService.this);
						} else if (from_call.equals("start_speaker")) {
							if (sipProvider != null && sipProvider.mediaReceiver != null) {
								sipProvider.mediaReceiver.startSpeaker();
								Log.i("DialerService", "sipProvider.iMediaDataRecv.startSpeaker() called");
							}
						} else if (from_call.equals("stop_speaker")) {
							if (sipProvider != null && sipProvider.mediaReceiver != null) {
								MediaDataReceiver mediaReceiver = sipProvider.mediaReceiver;
								try {
									mediaReceiver.audioRouter.stopSpeaker();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								Log.i("DialerService", "sipProvider.iMediaDataRecv.stopSpeaker() called");
							}
						} else if (from_call.equals("start_hold")) {
							if (sipProvider != null) {
								SIPProvider.onHold = true;
							}
						} else if (from_call.equals("stop_hold")) {
							if (sipProvider != null) {
								SIPProvider.onHold = false;
							}
						} else if (from_call.equals("start_mute")) {
							if (sipProvider != null && sipProvider.audioSender != null) {
								sipProvider.audioSender.muted = true;
							}
						} else if (from_call.equals("stop_mute")) {
							if (sipProvider != null && sipProvider.audioSender != null) {
								sipProvider.audioSender.muted = false;
							}
						} else if (from_call.equals("start_sound")) {
							if (sipProvider != null && sipProvider.mediaReceiver != null) {
							}
						} else if (from_call.equals("stop_sound")) {
							if (sipProvider != null && sipProvider.mediaReceiver != null) {
							}
						} else if (from_call.equals("start_bluetooth")) {
							if (sipProvider != null && sipProvider.mediaReceiver != null) {
								BluetoothAudioHelper audioRouter = sipProvider.mediaReceiver.audioRouter;
								// Bluetooth SCO is started before routing is switched on, and stop
								// reverses that order.
								audioRouter.audioManager.startBluetoothSco();
								audioRouter.audioManager.setBluetoothScoOn(true);
							}
						} else if (from_call.equals("stop_bluetooth")) {
							if (sipProvider != null && sipProvider.mediaReceiver != null) {
								BluetoothAudioHelper audioRouter = sipProvider.mediaReceiver.audioRouter;
								audioRouter.audioManager.setBluetoothScoOn(false);
								audioRouter.audioManager.stopBluetoothSco();
							}
						}
					} else if (bundle.containsKey("send_dtmf")) {
						// Only the first character is used. '*' sends 10, '#' sends 11 and a digit
						// sends its value, so "5" sends 5. Any other character sends its code
						// minus '0', so 'A' sends 17. An empty string throws and is dropped by the
						// outer catch.
						String number = bundle.getString("send_dtmf");
						Log.i("DTMF", "number " + number);
						DtmfSender dtmfSender = sipProvider.audioSender;
						int digit;

						switch (number.charAt(0)) {
							case '*':
								digit = 10;
								dtmfSender.sendDtmf(digit);
								break;
							case '#':
								digit = 11;
								dtmfSender.sendDtmf(digit);
								break;
							default:
								digit = number.charAt(0) - '0';
								dtmfSender.sendDtmf(digit);
								break;
						}
					} else if (bundle.containsKey("restart_sip_provider")) {

						connectSipProvider();
					} else if (bundle.containsKey("start_registration")) {

						startRegistration(DialerService.this);
					} else if (bundle.containsKey("create_contact_directory")) {
						loadLastContacts();
					} else if (bundle.containsKey("manual_subscription")) {
						manualSubscription(DialerService.this);
					} else if (bundle.containsKey("exit")) {
						// Ignored while a call is in progress. STOP_SERVICE below has no such
						// check.
						Log.w("DialerService", "Constants.EXIT");
						if (!SIPProvider.callInProgress) {
							exitService();
						}
					} else if (bundle.containsKey("stop_sipprovider")) {
						Log.w("DialerService", "Constants.STOP_SIPPROVIDER");
						if (!SIPProvider.callInProgress) {
							closeSipProvider();
						}
					} else if (bundle.containsKey("KEY_SEND_SUBSCRIBE_FOR_NUMBER")) {
						// Adds a type-0 subscription for the normalized number under the queue's
						// next id, then interrupts the queue thread if it is running so it picks
						// the entry up.
						final String number = bundle.getString("KEY_SEND_SUBSCRIBE_FOR_NUMBER");

						new Thread(new Runnable() {
							@Override
							public void run() {
								if (sipProvider != null) {
									SIPProvider provider = sipProvider;
									String normalized = NetworkUtil.normalizeNumber(number);
									SubscriptionQueue queue = provider.subscriptionQueue;
									Log.i(queue.getName(), " adding sub - type: 0 number: " + normalized);
									queue.subscriptions.put(queue.nextId++, queue.new Subscription(0, NetworkUtil.normalizeNumber(normalized)));
									if (queue.running) {
										queue.interrupt();
									}
								}
							}
						}).start();
					} else if (bundle.containsKey("wakeup")) {
						final String to = bundle.getString("wakeup");
						final String[] members = bundle.getStringArray("additional_to_numbers");
						final boolean isGroup = bundle.getBoolean("isGroup", false);

						// Runs on its own thread with the recipient, any extra member numbers and
						// the group flag.
						new Thread(new WakeUpSender(DialerService.this, to, members, isGroup)).start();
					} else if (bundle.containsKey("typing")) {
						final String to = bundle.getString("typing");
						final boolean isGroup = bundle.getBoolean("isGroup", false);
						final String userNumber = getUserNumber();

						new Thread(new TypingNotifier(DialerService.this, userNumber, to, isGroup)).start();
					} else if (bundle.containsKey("seen")) {
						// Builds and sends a seen receipt for callID. The sequence is
						// pre-incremented and the from-tag is callID.hashCode() in decimal with
						// its first character dropped: hash 123456 gives "23456" and -987 gives
						// "987". flush sends the receipt at once instead of waiting for other
						// queued messages.
						final String to = bundle.getString("seen");
                        String callID = bundle.getString("callID");
						final boolean isGroup = bundle.getBoolean("isGroup", false);

						if (sipProvider != null) {
							Log.i("DialerService", "Got seen req from MessageFragment for: " + callID);
							MessageSender messageSender = sipProvider.messageSender;
							Message.MessageType type = Message.MessageType.IM_SEEN_SEND;
							Message.MessageStatus status = Message.MessageStatus.IM_SEND_SEEN;
							int sequence = ++messageSender.sequence;
							Message message = new Message();
							message.setCallID(callID);
							message.setFromUser(messageSender.sipProvider.userName.toString());
							message.setFromTag(("" + callID.hashCode()).substring(1));
							if (status != null) {
								message.setMsgStatus(status);
							}
							if (type != null) {
								message.setMsgType(type);
							}
							message.setSequenceNumber(sequence);
							message.setTimeStamp(System.currentTimeMillis());
							message.setToTag(messageSender.sipProvider.localTag.toString());
							message.setUser(to);
							if (isGroup) {
								message.setGroupId(to);
							}
							ByteArray branch = new ByteArray();
							// The branch starts with the SIP magic cookie z9hG4bK followed by
							// fixed digits and random characters, so each receipt gets a distinct
							// branch.
							branch.append("z9hG4bK21584");
							SIPProvider.appendRandom(branch);
							message.setBranch(branch.toString());
							messageSender.enqueue(message);
							messageSender.flush();
						}
					} else if (bundle.containsKey("SEND_REGISTRATION")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (sipProvider != null) {
									sipProvider.sendRegistration(SIPProvider.REGISTRATION_EXPIRES);
								}
							}
						}).start();

					} else if (bundle.containsKey("transfercall")) {
						final String number = bundle.getString("transfercall");
						transferCall(DialerService.this, number);
					} else if (bundle.containsKey("call_forwarding_query_request")) {
						queryCallForwarding(DialerService.this);
					} else if (bundle.containsKey("call_forwarding_add_or_change_request")) {
						final String number = bundle.getString("call_forwarding_add_or_change_request");
						addOrChangeCallForwarding(DialerService.this, number);
					} else if (bundle.containsKey("call_forwarding_disable_request")) {
						disableCallForwarding(DialerService.this);
					} else if (bundle.containsKey("CALL_RECORDING_IMMEDIATE_START_ACTION")) {

						// Starts recording only when a call entry exists. The returned path is
						// kept both statically and on the entry so that saveCallLog stores it in
						// record_file_path.
						SIPProvider provider = sipProvider;
						if (SIPProvider.currentCallEntry != null) {
							SIPProvider.recording = true;
							SIPProvider.recordFilePath = provider.startRecording(SIPProvider.currentCallEntry.number, SIPProvider.currentCallEntry.date);

							SIPProvider.currentCallEntry.recordFilePath = SIPProvider.recordFilePath;
						}
					} else if (bundle.containsKey("CALL_RECORDING_IMMEDIATE_STOP_ACTION")) {
						SIPProvider.stopRecording();
					} else if (bundle.containsKey("QUERY_GROUP_INFO")) {

						String groupId = bundle.getString("QUERY_GROUP_INFO");
						sipProvider.queryGroupInfo(groupId, 1);

					} else if (bundle.containsKey("callswitch")) {

						// Toggles the media type: during an audio call (callType 0) it switches to
						// video, otherwise to audio.
						final String number = bundle.getString("callswitch");
						System.out.println("rtanaka: " + number);

						if (SIPProvider.callType == 0) {
							switchToVideoCall(DialerService.this, number);
						} else {
							switchToAudioCall(DialerService.this, number);
						}
					} else if (bundle.containsKey("TYPE_FORCE_LOAD_GROUP_INFO")) {
						// Queries every stored group. SipInitializer sends this key while
						// IS_GROUP_INFO_UPDATED is unset, and refreshGroupInfo sets that flag.
						refreshGroupInfo(XDatabaseManager.GroupListQueries.GroupIdQuery.getGroupIds());
					} else if (bundle.containsKey("STOP_SERVICE")) {
						exitService();
						Log.i("DialerService", "service stopped");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Filled by placeCallThroughCarrier with the dialled number, time and type 3.
	 */
	private CallEntry callThroughEntry = new CallEntry();
	/**
	 * Timestamps in milliseconds used by the contact observer to throttle contact syncs to one per
	 * syncIntervalMs.
	 */
	long lastUpdateTime = 0L;
	long lastSyncTime = 0L;
	long syncIntervalMs = 2000L;
	/**
	 * Subscription id for contacts added while running. It starts at 1001 and rises by one with
	 * each subscribe.
	 */
	int subscribeCounter = 1001;

	/**
	 * Watches the device contacts. With no Handler, onChange runs on whatever thread delivers the
	 * change, so the sync work is posted to serviceHandler.
	 */
	private final ContentObserver contactObserver = new ContentObserver(null) {

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Acts only when IM is enabled (or stunInfo is unset) and the provider is registered.
			if (stunInfo == null || stunInfo.IM) {
				if (sipProvider != null) {
					if (SIPProvider.registered) {
						// Example: a sync at t=0 ms, a change at t=1500 is skipped (1500 is not
						// over 2000) but still notifies the URIs below, and a change at t=2500
						// syncs again.
						lastUpdateTime = System.currentTimeMillis();
						// throttle the contact sync
						if (lastUpdateTime - lastSyncTime > syncIntervalMs) {
							serviceHandler.post(new Runnable() {
								@Override
								public void run() {

									Log.w("DialerService", "");
									try {
										// currentContactList minus the keys already in contactMap
										// leaves only newly added numbers. Each one is named,
										// appended to lastContactList and subscribed in its own
										// post, so the subscribes run after this loop on the same
										// looper.
										ArrayList<String> currentContactList = new ArrayList<String>(ContactUtil.getContactNumbers(DialerService.instance));

										ArrayList<String> list = new ArrayList<String>(contactMap.keys());

										list.removeAll(currentContactList);
										currentContactList.removeAll(contactMap.keys());

										for (int i = 0; i < currentContactList.size(); ++i) {
											contactMap.put(currentContactList.get(i), ContactUtil.getContactName(DialerService.this, currentContactList.get(i)));
											lastContactList.add(currentContactList.get(i));

											final String number = NetworkUtil.normalizeNumber(currentContactList.get(i));

											serviceHandler.post(new Runnable() {
												@Override
												public void run() {
													sipProvider.subscribe(number, 0, subscribeCounter++);
												}
											});

											Log.w("DialerService", "pmorel testing sending subscribe" + currentContactList.get(i));
										}

										DataHelper.getInstance(DialerService.instance).refreshSubscriberContacts();

									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
							// Recorded when the sync is posted, not when it runs.
							lastSyncTime = System.currentTimeMillis();
						}

						// These change notifications are sent on every qualifying change,
						// including throttled ones, so open lists refresh.
						getContentResolver().notifyChange(DataHelper.LOG_URI, null);
						getContentResolver().notifyChange(DataHelper.SMS_LOG_URI, null);
						getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
						getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
						getContentResolver().notifyChange(DataHelper.TOPUP_LOG_URI, null);
						getContentResolver().notifyChange(DataHelper.RECHARGE_URI, null);
					}
				}
			}
		}
	};

	/**
	 * Shuts the service down when the device powers off. Any exception is swallowed.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.e("DialerServide", " exit deviceShutdowReceiver");
				exitService();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Logger used by onUploadFinished to trace the message row behind an upload.
	 */
	public DebugLogger debugLogger = new DebugLogger("messageQuote");

	/**
	 * Reusable notification Runnable. Its fields are filled with MessageNotifier.setFields before
	 * it is run or posted.
	 */
	public MessageNotifier messageNotifier = new MessageNotifier();

	String lastMessage = "";
	public String lastStatus = "";
	/**
	 * Holds the user's number while their own profile picture downloads, so a second request for
	 * the same picture is skipped.
	 */
	public ArrayList<String> profilePicPending = new ArrayList<String>();
	/** The last message PendingMessageNotification stored, so that a repeat is stored and notified once. */
	public String pendingAction = "";
	AlertDialog alertDialog = null;
	String lastDialogMessage = "";

	private BroadcastReceiver contactSearchReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("GET_CONTACT_SEARCH_LIST_ACTION".equals(action)) {
				String query = intent.getStringExtra("CONTACT_SEARCH_QUERY_NAME");
				// Each search runs on a new thread with the query read from the intent.
				new Thread(new ContactSearchTask(query)).start();
			}
		}
	};

	/**
	 * Free VoIP call used by ServiceHandler message 13.
	 */
	static void placeFreeCall(DialerService service, String number) {
		service.placeCall(number, false);
	}

	/**
	 * Chooses how to handle a call request. A pending incoming INVITE is accepted. A video call
	 * without camera permissions opens the permission screen and rejects a waiting incoming call.
	 * Otherwise a new call is routed to VoIP, the carrier or a warning, depending on network and
	 * settings.
	 */
	static void startCall(final DialerService service, String number, int callType, boolean isPaidCall) {
		int hasIncomingCall = 0;
		try {
			if (service.sipProvider != null) {
				if (service.sipProvider.pendingInvite != null) {
					hasIncomingCall = 1;
				}
				// callType is stored before the permission check, so placeCall and the call
				// screens see the requested type.
				SIPProvider.callType = callType;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && callType == 1 && PermissionHelper.getMissingVideoPermissions(service).length > 0) {
				Intent intent = new Intent(service, VideoPermissionRequestActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(intent);
				if (hasIncomingCall == 1) {
					new Thread() {
						@Override
						public void run() {
							try {
								if (service.sipProvider != null) {
									service.sipProvider.rejectCall();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			} else {
				switch (hasIncomingCall) {
					case 0: {
						// Any of these states counts as a call already under way, and the request
						// ends in the CALL_LIMIT_EXCEED dialog instead of dialling.
						if (SIPProvider.callState != CallState.TRYING && SIPProvider.callState != CallState._180_RING
								&& SIPProvider.callState != CallState._183_PROGRESS && SIPProvider.callState != CallState._200_OK
								&& SIPProvider.callState != CallState.INCOMING && SIPProvider.callState != CallState.INVITE) {
							// On mobile data with use_mobile_data turned off, only a toast is
							// shown.
							if (NetworkUtil.isMobileDataConnected(service) && !service.prefs.getBoolean("use_mobile_data", true)) {
								service.serviceHandler.post(new MobileDataToast(service));
								break;
							}
							// The plain VoIP path: network present, call-through disabled and VoIP
							// enabled.
							if (NetworkUtil.isNetworkAvailable(service) && !SIPProvider.getStunInfo().CALLTHROUGH && SIPProvider.getStunInfo().VOIP) {
								service.placeCall(number, isPaidCall);
								break;
							}
							if (SIPProvider.getStunInfo().CALLTHROUGH) {
								// && binds tighter than ||, so the carrier is used when a provider
								// exists but is unregistered, or when there is no network at all.
								// A null provider with a network falls through to the preference
								// checks.
								if (service.sipProvider != null && !SIPProvider.registered || !NetworkUtil.isNetworkAvailable(service)) {
									service.placeCallThroughCarrier(number);
									break;
								}
								// Example: call-through enabled, registered and on Wi-Fi with
								// wifion set to wifi_on_call_through dials through the carrier. A
								// missing preference defaults to VoIP.
								if (NetworkUtil.isWifiConnected(service)
										&& service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
									service.placeCall(number, isPaidCall);
									break;
								}
								if (NetworkUtil.isWifiConnected(service)
										&& service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
									service.placeCallThroughCarrier(number);
									break;
								}
								if (NetworkUtil.isMobileDataConnected(service)
										&& service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
									service.placeCall(number, isPaidCall);
									break;
								}
								if (NetworkUtil.isMobileDataConnected(service)
										&& service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
									service.placeCallThroughCarrier(number);
								}
							}
							// If no rule matches, for example call-through on but neither Wi-Fi
							// nor mobile data connected, nothing is dialled.
							break;
						}
						// a call is already going on
						Intent intent = new Intent();
						intent.setClass(service, DialogActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
						service.startActivity(intent);
						break;
					}
					case 1:
						// An incoming INVITE is waiting, so the call is accepted on its own
						// thread.
						new CallAcceptThread(service).start();
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static void openMessageActivity(DialerService service, String number) {
		Intent intent = new Intent(service, MessageActivity.class);
		// The number goes through processNumber here as well, so a number from the startims
		// command is processed twice.
		intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", service.processNumber(number));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		service.startActivity(intent);
	}

	/**
	 * Rejection runs on a new thread. Errors are only printed.
	 */
	static void rejectCall(final DialerService service) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (service.sipProvider != null) {
						service.sipProvider.rejectCall();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	static void openGroupMessage(DialerService service, String groupId) {
		Intent intent = new Intent(service, MessageActivity.class);
		intent.putExtra("group_id", groupId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
	}

	static void startRegistration(DialerService service) {
		TestUnitHelper.trace();
		// The stored and displayed balance is cleared before registration starts.
		service.updateBalance("", SIPProvider.BalanceSource.OTHERS);
		if (service.sipProvider != null) {
			service.sipProvider.startRegistration();
		}
	}

	static void openSmsActivity(DialerService service, String number) {
		AppLog.d("ds startsms");
		Intent intent = new Intent(service, MessageActivity.class);
		intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", service.processNumber(number));
		intent.putExtra("KEY_SMS_SIGNAL", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
	}

	static void transferCall(final DialerService service, String number) {
		// Normalized with the user's country code before the transfer thread starts.
		final String processedNumber = NetworkUtil.normalizeNumber(number, UserSession.getCountryCode());
		Log.i("MobileDialer", processedNumber);
		new SipReferThread(service, processedNumber).start();
	}

	static void addOrChangeCallForwarding(final DialerService service, final String number) {
		new CallForwardingAddThread(service, number).start();
	}

	static void switchToVideoCall(final DialerService service, final String number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (service.sipProvider != null) {
					service.sipProvider.switchToVideoCall(number);
				}
			}
		}).start();
	}

	static void switchToAudioCall(final DialerService service, final String number) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (service.sipProvider != null) {
					service.sipProvider.switchToAudioCall(number);
				}
			}
		}).start();
	}

	/**
	 * Shows the toast from the handler thread instead of the caller's thread.
	 */
	static void postSyncMessage(final DialerService service, final String message) {
		service.serviceHandler.post(new Runnable() {
			@Override
			public void run() {
				service.showToast(message);
			}
		});
	}

	/**
	 * Forces a full contact resubscription. It deletes the cached LAST_CONTACT.txt, clears and
	 * nulls both static collections and reloads them asynchronously. If already subscribed, it
	 * stops a running subscription queue and subscribes all again, and that can happen before the
	 * reload has finished.
	 */
	static void manualSubscription(DialerService service) {
		Log.w("DialerService", "Sending manual subscription");
		Log.w("DialerService", "lastContact deleteLastContactFromFile()");
		try {
			File file = service.getFileStreamPath("LAST_CONTACT.txt");
			if (file.exists()) {
				file.delete();
			}
			if (lastContactList != null) {
				lastContactList.clear();
				lastContactList = null;
			}
			if (contactMap != null) {
				contactMap.map.clear();
				contactMap = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.w("DialerService", "Deleting old contact data");
		service.loadLastContacts();
		Log.w("DialerService", "Populating contact directory");
		if (service.sipProvider != null && SIPProvider.subscribed) {
			SIPProvider provider = service.sipProvider;
			if (provider.subscriptionQueue != null && !provider.subscriptionQueue.finished && provider.subscriptionQueue.running) {
				service.sipProvider.stopSubscription();
			}
			service.sipProvider.subscribeAll();
		}
	}

	static void queryCallForwarding(final DialerService service) {
		new CallForwardingQueryThread(service).start();
	}

	static void disableCallForwarding(final DialerService service) {
		new CallForwardingDisableThread(service).start();
	}

	static void notifyProfilePictureChanged(DialerService service) {
		// Tells dashboard listeners that some profile picture changed, with no number attached.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
		intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	/**
	 * Always returns true.
	 */
	static boolean markContactsReady() {
		isContactsReady = true;
		return true;
	}

	/**
	 * Action read by the call screen. The duration, rate, package, status and video helpers below
	 * all go through it.
	 */
	public void broadcastDialerExtra(String type, String data) {
		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra(type, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Queries each group id and then sets IS_GROUP_INFO_UPDATED, so SipInitializer stops
	 * requesting the refresh. Without a provider it returns early and the flag stays unset.
	 */
	public void refreshGroupInfo(ArrayList<String> groupIds) {
		if (sipProvider == null) {
			return;
		}
		for (String id : groupIds) {
			sipProvider.queryGroupInfo(id, 1);
		}
		GlobalPrefs.setFlag("IS_GROUP_INFO_UPDATED");
	}

	/**
	 * Asks the splash screen for operator info. connectSipProvider calls this while no op code is
	 * stored.
	 */
	public void requestOperatorInfo() {
		broadcastSplashExtra("get_operator", "");
	}

	public void broadcastInfoUpdate(String balance) {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_info", balance);
	}

	public void broadcastDisplayStatus(String statePack) {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_display_status", statePack);
	}

	public void broadcastRegistrationImage(boolean state) {
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", state);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastDialpadExtra(String key, String data) {
		Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
		intent.putExtra(key, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastMessageExtra(String key, String data) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra(key, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastGroupMembersUpdate(String groupId) {
		broadcastMessageExtra("update_group_members", groupId);
	}

	public void broadcastGroupLeft(String groupId) {
		AppLog.d("notifyNewGroupLeft " + groupId);
		broadcastMessageExtra("group_left", groupId);
	}

	public void broadcastTyping(String txt, String to) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.putExtra("typing_mesage", txt);
		intent.putExtra("groupID", to);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Broadcasts the status to the signup screen. Only "success", in any case, then runs the same
	 * per-account setup as onSignupSuccess.
	 */
	public void broadcastSignupStatus(String status) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
		intent.putExtra("SIGNUP_STATUS", status);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if ("success".equalsIgnoreCase(status)) {
			AccountPreferences.applyFirstLaunchDefaults(getApplicationContext());
			ImsInitializer.init(getApplicationContext());
			ProfilePrefs.init(getApplicationContext());
			XDatabaseManager.prepareForOperation(getApplicationContext());

			DataHelper.getInstance(getApplicationContext());
			AccountAuthenticatorService.addSyncAccount(getApplicationContext());
		}
	}

	public void onSignupSuccess() {
		// The PIN confirmed by the server becomes the session password before the account stores
		// are set up.
		UserSession.setPassword(prefs.getString("TEMP_PIN", ""));

		broadcastSignupExtra("requesttype", "success");
		AccountPreferences.applyFirstLaunchDefaults(getApplicationContext());
		ImsInitializer.init(getApplicationContext());
		ProfilePrefs.init(getApplicationContext());
		XDatabaseManager.prepareForOperation(getApplicationContext());
		DataHelper.getInstance(getApplicationContext());
		AccountAuthenticatorService.addSyncAccount(getApplicationContext());
	}

	public void onSignupFailed(String status) {
		broadcastSignupExtra("failed", status);
	}

	/**
	 * What the sign-up request tells the server about this device: its maker, model and Android
	 * version, e.g. "Google Pixel 7, Android 14".
	 */
	public String getSignupInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Stores the server's welcome message as a chat message from name (the app's name when empty)
	 * and notifies it.
	 */
	public void generateWelcomeNotification(String message, String name) {
		// Runs synchronously on the caller's thread.
		new PendingMessageNotification(this, message, name).run();
	}

	public void broadcastSignupExtra(String key, String data) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
		intent.putExtra(key, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastSplashExtra(String key, String data) {
		Intent intent = new Intent("splash_intent");
		intent.putExtra(key, data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Called by FileSenderQueue when a file could not be sent. The service runs nothing for a file
	 * transfer, so there is nothing to stop.
	 */
	public void noOpStop() {
	}

	@Override
	public void onUploadProgress(String callerId, String percentage) {

		Log.i("HTTPFileTransfer", "Upload CallerID: Percentage: " + percentage);
		broadcastProgress(callerId, percentage);

	}

	@Override
	public void onDownloadProgress(String callerId, String percentage) {

		Log.i("HTTPFileTransfer", "Download CallerID: Percentage: " + percentage);
		broadcastProgress(callerId, percentage);
	}

	private void broadcastProgress(String callerId, String percentage) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.progressintent");
		intent.putExtra("CALLER_ID", callerId);
		intent.putExtra("PROGRESS", percentage);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDownloadFinished(String number, Boolean isSent, boolean isGroup) {
		if (isSent) {
			if (isGroup) {
				DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(number, 200);
			} else {
				DataHelper.getInstance(instance).updateDeliveryStatus(number, 200);
			}
		} else {
			if (isGroup) {
				DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(number, 404);
			} else {
				DataHelper.getInstance(instance).updateDeliveryStatus(number, 404);
			}
		}

	}

	@Override
	public void onUploadFinished(String userNumber, String groupId, String fileName, String encryptedFlag, String caption, String callerId, boolean isUploadSuccessful) {
		Cursor cursor = XDatabaseManager.MessageUnionQueries.MessageUnionQuery.getMessageUnionByCaller(callerId);

		ChatMessage messageWithFile = null;
		boolean isQuoteMessage = false;
		if (cursor != null && cursor.moveToFirst()) {
			debugLogger.log("OnUploadFinished e cursor");
			debugLogger.logCursor(cursor);
			messageWithFile = new ChatMessage(cursor);
			debugLogger.log("DialerService > OnUploadFinished > messageWithFile");
			debugLogger.log(messageWithFile.toString());

			// A non-empty quoted message id marks a quote reply.
			if (!TextUtils.isEmpty((messageWithFile.qcid))) {
				isQuoteMessage = true;
			} else {
				isQuoteMessage = false;
			}
		} else {
			debugLogger.log("OnUploadFinished null cursor");
		}

		Log.i("Kato", " HTTPFile Transfer File upload finished: User: " + userNumber + " GroupId: " + groupId + " FileName: " + fileName + " Caption: " + caption
				+ " CallerID: " + callerId + "  IsUploadSuccesful: " + isUploadSuccessful);

		String fileMessage = "";
		if (isUploadSuccessful) {
			// Example: file "a.jpg" with caption "hi" gives "sendFILE:{{{a.jpg:::::hi}}}". Without
			// a caption any separator is removed from the name. MessageNotifier shows this wrapper
			// as a received-file notice.
			if (!TextUtils.isEmpty(caption)) {
				fileMessage = "sendFILE:{{{" + fileName + ":::::" + caption + "}}}";
			} else {
				fileMessage = "sendFILE:{{{" + fileName.replace(":::::", "") + "}}}";
			}
		}
		// An empty group id means a one-to-one chat.
		if (groupId.length() != 0) {
			// Group picture uploads carry this prefix in their caller id. They only send the
			// uploaded name, or "FAILED", to the message screen.
			if (callerId.startsWith("GROUP_PROFILE_PICTURE_INDICATOR")) {
				if (isUploadSuccessful) {
					AppLog.d("FileName " + fileName);
					Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
					intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", fileName);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				} else {
					Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
					intent.putExtra("GROUP_CHAT_GROUP_IMAGE_PATH", "FAILED");
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
			} else {
				if (isUploadSuccessful) {
					DataHelper.getInstance(instance).deleteGroupMessage(callerId);
					if (isQuoteMessage) {
						// isQuoteMessage is true only when the row was found, so messageWithFile
						// is set on this path.
						sipProvider.sendQuoteMessage(groupId, fileMessage, true, Integer.parseInt(encryptedFlag), new ByteArray(messageWithFile.quotePreviewContent), messageWithFile.quoteFromUser, messageWithFile.qcid, "");
					} else {
						sipProvider.sendFileMessage(groupId, fileMessage, true, Integer.parseInt(encryptedFlag), messageWithFile == null ? null : messageWithFile.filePath);
					}
				} else {
					DataHelper.getInstance(instance).updateGroupMessageDeliveryStatus(callerId, 404);
					Toast.makeText(this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (isUploadSuccessful) {
				DataHelper.getInstance(instance).deleteMessage(callerId);
				if (isQuoteMessage) {
					sipProvider.sendQuoteMessage(userNumber, fileMessage, false, Integer.parseInt(encryptedFlag), new ByteArray(messageWithFile.quotePreviewContent), messageWithFile.quoteFromUser, messageWithFile.qcid, "");
				} else {
					sipProvider.sendFileMessage(userNumber, fileMessage, false, Integer.parseInt(encryptedFlag), messageWithFile == null ? null : messageWithFile.filePath);
				}
			} else {
				DataHelper.getInstance(instance).updateDeliveryStatus(callerId, 404);
				Toast.makeText(this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate() {

		Log.i("DialerService", "onCreate() called");
		// Set first because other helpers read this context.
		AppContextHolder.context = getApplicationContext();
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getMissingRequiredPermissions(this).length > 0) {
			Log.i("SplashScreenActivity", "Required permissions not granted. Requesting permissions.");
			Intent intent = new Intent(this, StartupPermissionsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("activity_opened_from", DialerService.class.getCanonicalName());
			startActivity(intent);
			stopSelf();
		} else {

			registeredNumbers = new ArrayList<String>();
			// Read before the flag is written as false further down, so this run still sees the
			// first launch.
			isFirstLaunch = prefs.getBoolean("first_launch", true);
			ringtonePlayer = new DefaultRingtone(this);
			isCalling = false;
			instance = this;

			// Dedicated looper thread. Everything posted to serviceHandler runs here in order.
			HandlerThread thread = new HandlerThread("ServiceStartArguments", 10);
			thread.start();
			serviceHandler = new ServiceHandler(thread.getLooper());

			Intent intent = new Intent(this, DialerService.class);

			intent.putExtra("stop_registration_and_unpublish", "");

			// Starts the asynchronous contacts load before the receivers are registered.
			loadLastContacts();

			TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			telMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
			LocalBroadcastManager.getInstance(this).registerReceiver(dialerGuiReceiver, filter);

			IntentFilter filter1 = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
			LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, filter1);

			IntentFilter filter2 = new IntentFilter();
			filter2.addAction("GET_CONTACT_SEARCH_LIST_ACTION");
			LocalBroadcastManager.getInstance(this).registerReceiver(contactSearchReceiver, filter2);

			registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));

			registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

			IntentFilter loadFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			loadFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenReceiver, loadFilter);

			// Watches the whole contacts tree, including descendant URIs.
			getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

			contactBlockHandler = new BlockListManager(this);
			BlockListManager blockListManager = contactBlockHandler;
			IntentFilter filter4 = new IntentFilter();
			filter4.addAction("CONTACT_BLOCK_ACTION");
			filter4.addAction("CONTACT_UNBLOCK_ACTION");
			filter4.addAction("GET_BLOCK_CONTACT_LIST_ACTION");
			LocalBroadcastManager.getInstance(blockListManager.context).registerReceiver(blockListManager.contactActionReceiver, filter4);

			// Runs after contactBlockHandler exists, because SipInitializer stores the provider in
			// it.
			connectSipProvider();

			contentResolver = getContentResolver();

			Log.i("DialerService", "gcm starting gcm registration service");
			// The completion receiver is registered before the registration service starts, so its
			// broadcast cannot be missed.
			LocalBroadcastManager.getInstance(this).registerReceiver(gcmReceiver, new IntentFilter("registrationComplete"));
			startService(new Intent(this, GCMRegistrationIntentService.class));
			final IntentFilter filter5 = new IntentFilter();
			filter5.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, filter5);

			presenceStatus = "available";
			serviceHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
				}

			}, 5000L);

			if (VideoSupport.isSupported()) {
				VideoSupport.enabled = true;
				VideoSupport.configure(prefs);
			} else {
				VideoSupport.enabled = false;
				Toast.makeText(this, "Video calling not supported in this device", Toast.LENGTH_LONG).show();
			}

			// A service started with the screen off deregisters straight away.
			if (!isScreenOn()) {
				Log.i("DialerService", "Screen is off. scheduling PauseRegistration");
				pauseRegistration();
			}
			prefs.edit().putBoolean("first_launch", false).apply();
			new SettingsMigrator(this);
			boolean logined = UserSession.isLoggedIn();
			if (logined) {
				// file transfers interrupted by a restart are marked as failed
				DataHelper dataHelper = DataHelper.getInstance(this);
				try {
					ContentValues values = new ContentValues();
					// Rows with a file and status 2 (download under way) or -1 (upload under way)
					// become 404 in both messages and group_messages, because no transfer survives
					// a restart.
					values.put("deliverystatus", Short.valueOf((short) 404));
					dataHelper.writableDatabase.update("messages", values, "filepath not null and deliverystatus = 2", null);
					dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				DataHelper dataHelper2 = DataHelper.getInstance(this);
				try {
					ContentValues values = new ContentValues();
					values.put("deliverystatus", Short.valueOf((short) 404));
					dataHelper2.writableDatabase.update("messages", values, "filepath not null and deliverystatus = -1", null);
					dataHelper2.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				DataHelper dataHelper3 = DataHelper.getInstance(this);
				try {
					ContentValues values = new ContentValues();
					values.put("deliverystatus", Short.valueOf((short) 404));
					dataHelper3.writableDatabase.update("group_messages", values, "filepath not null and deliverystatus = 2", null);
					dataHelper3.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				DataHelper dataHelper4 = DataHelper.getInstance(this);
				try {
					ContentValues values = new ContentValues();
					values.put("deliverystatus", Short.valueOf((short) 404));
					dataHelper4.writableDatabase.update("group_messages", values, "filepath not null and deliverystatus = -1", null);
					dataHelper4.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Registered here and unregistered in onDestroy.
			PublicKeyBroadcaster.registerReceiver(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(DialerService.class.getSimpleName(), "onStartCommand: startId:" + intent);
		if (intent != null) {

			// Pausing is posted to the handler thread because it sleeps.
			if (intent.hasExtra("stop_registration_and_unpublish")) {
				serviceHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Log.i("DialerService", "PauseRegistration pausing registration now...");
							pauseRegistration();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			// On a push, a registration is sent when the switch address is valid. A paused
			// registration on an open socket is then resumed. Otherwise the provider is rebuilt
			// unless its registration thread is alive, running and not stopped.
			if (intent.hasExtra("got_push")) {
				serviceHandler.post(new Runnable() {
					@Override
					public void run() {
						try {

							boolean ok = (sipProvider != null && !SIPProvider.getStunInfo().isSwitchAddressInvalid());

							if (ok) {
								Log.i("DialerService", "GOT_PUSH sending registration");
								sipProvider.sendRegistration(SIPProvider.REGISTRATION_EXPIRES);
							}

							if (sipProvider != null && sipProvider.isSocketOpen() && sipProvider.isRegistrationPaused()) {
								Log.i(DialerService.class.getSimpleName(), "GOT_PUSH resuming registration");
								sipProvider.resumeRegistration();
							} else
							{
								SipRegistrationThread registrationThread = sipProvider != null ? sipProvider.registrationThread : null;
								ok = registrationThread != null
										&& registrationThread.isAlive()
										&& registrationThread.running
										&& !registrationThread.stopped;

								if (!ok) {
									Log.i(DialerService.class.getSimpleName(), "GOT_PUSH restarting SIPProvider");
									connectSipProvider();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			} else {
				isPushHandled = false;
			}
		}
		if (!isScreenOn()) {
			Log.i("DialerService", "Screen is off. scheduling PauseRegistration");
			pauseRegistration();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.w("DialerService", "onDestroy");
		serviceRunning = false;
		prefs.edit().putBoolean("DIALER_OPEN", false).apply();
		if (serviceHandler == null) {
			// onCreate opened the permissions screen and set nothing up
			super.onDestroy();
			return;
		}
		if (notificationHelper != null) {
			CallNotificationBuilder notifier = notificationHelper;
			if (DialerService.pendingMessages != null)
				DialerService.pendingMessages.clear();

			notifier.notificationManager.cancelAll();
		}

		stopForeground(true);

		BlockListManager blockListManager = contactBlockHandler;
		LocalBroadcastManager.getInstance(blockListManager.context).unregisterReceiver(blockListManager.contactActionReceiver);

		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		telMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerGuiReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmReceiver);

		unregisterReceiver(connectivityReceiver);

		unregisterReceiver(shutdownReceiver);

		unregisterReceiver(outgoingCallReceiver);

		unregisterReceiver(screenReceiver);

		PublicKeyBroadcaster.unregisterReceiver(this);

		getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
		// Also calls stopSelf, which has no further effect while the service is already being
		// destroyed.
		exitService();

		instance = null;
		Log.w("DialerService", "Dialer service destroyed");
		super.onDestroy();

	}

	/**
	 * Maps a call failure to a dialog. The text after "text=" in a "Reason: SIP" header, up to 300
	 * bytes, is checked in order and the first match picks the code. Example: reason "Call Limit
	 * Exceeded" gives 809 and the CALL_LIMIT_EXCEED dialog. A 403 with no known reason becomes
	 * 1000, which shows the raw reason. Unlisted codes such as 480 show nothing.
	 */
	public void showCallError(int res, String message) {
		ByteArray msg = new ByteArray(message);
		ByteArray reason = new ByteArray(300);
		if (msg.iTelStrstr("Reason: SIP") > 0) {
			msg.getStrValueUptoSlashR("text=", reason, 300);
		}
		if (reason.toString().contains("Originating client not found")) {
			res = 404;
		} else if (reason.toString().contains("Service Unavailable")) {
			res = 1000;
		} else if (message.contains("crossed max allowed concurrent number of call")) {
			res = 809;
		} else if (reason.toString().contains("Call Limit Exceeded")) {
			res = 809;
		} else if (reason.toString().contains("Client  balance is Zero or Negative")) {
			res = 1003;
		} else if (reason.toString().contains("Client Does not have sufficient balance to make call")) {
			res = 1003;
		} else if (reason.toString().contains("Client Does Not Have Rate For")) {
			res = 1001;
		} else if (res == 403) {
			res = 1000;
		}

		Intent intent = new Intent();
		intent.setClass(this, DialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		switch (res) {
			case 403:
				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.FORBIDDEN);
				startActivity(intent);
				break;
			case 404:
				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INVALID_NUMBER);
				startActivity(intent);
				break;
			case 408:
				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.TIME_OUT);
				startActivity(intent);
				break;
			case 486:

				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.BUSY);
				startActivity(intent);
				break;
			case 503:

				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SERVICE_UNAVAILABLE);
				startActivity(intent);
				break;
			case 809:

				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
				startActivity(intent);
				break;
			case 1000:

				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.ERROR_REASON);
				intent.putExtra("KEY_DIALOG_MESSAGE", reason.toString());
				startActivity(intent);
				break;
			case 1001:

				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.DESTINATION_NOT_ALLOWED);
				startActivity(intent);
				break;
			case 1003:

				intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INSUFFICIENT_BALANCE);
				startActivity(intent);
				break;
			default:

				break;
		}
	}

	/**
	 * With the service stopped and no network, it only tells the splash screen. Otherwise it
	 * starts SipInitializer on a new thread, or asks for operator info first when no op code is
	 * stored. The lock covers only starting the thread, not the initialization itself.
	 */
	synchronized void connectSipProvider() {

		TestUnitHelper.trace();

		if (!serviceRunning && !NetworkUtil.isNetworkAvailable(this)) {
			broadcastSplashExtra("newtork_unavialble", "");
		} else {
			if (getOpCode().length() == 0) {
				requestOperatorInfo();
			} else {
				new Thread(sipInitTask).start();
			}
		}
	}

	/**
	 * Acts only when no call is under way. It stops keepalives, deregisters with a zero-expiry
	 * REGISTER, withdraws presence and shows the unregistered state.
	 */
	void pauseRegistration() {
		if (sipProvider != null && (SIPProvider.callState == CallState.INITIATING || SIPProvider.callState == CallState.READY)) {
			Log.i("DialerService", "Pausing registration...");

			sipProvider.stopKeepAlive();

			sipProvider.sendRegistration(0);

			sipProvider.unpublish();

			broadcastRegistrationImage(false);
			broadcastDisplayStatus(getCallStatusText(3));

			updateBalance("", SIPProvider.BalanceSource.OTHERS);

			try {
				// The half-second wait happens before the registered and subscribed flags are
				// cleared.
				Thread.sleep(500L);
			} catch (Exception e) {
				e.printStackTrace();
			}

			SIPProvider.registered = false;
			SIPProvider.subscribed = false;
		}
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		Log.w("DialerService", "onTaskRemoved called");
		super.onTaskRemoved(intent);
	}

	/**
	 * From API 20 any display not in STATE_OFF counts as on. Older versions ask PowerManager.
	 */
	private boolean isScreenOn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			Display[] displays = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplays();
			for (Display display : displays) {
				if (display.getState() != Display.STATE_OFF) {
					return true;
				}
			}
		} else if (((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn()) {
			return true;
		}
		return false;
	}

	/**
	 * Static handler on the service's looper, so it reaches the service only through instance and
	 * drops messages while instance is null. msg.what picks the action: 1 audio call, 15 video
	 * call, 13 free call, 14 carrier call, 2 SMS screen, 3 chat, 20 group chat, 10 reject, 11
	 * register, 7 exit, 12 nothing. msg.obj carries the number or group id.
	 */
	public static final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					if (instance != null) {
						startCall(instance, (String) msg.obj, 0, false);
					}
					break;
				case 2:
					if (instance != null) {
						openSmsActivity(instance, (String) msg.obj);
					}
					break;
				case 3:
					if (instance != null) {
						openMessageActivity(instance, (String) msg.obj);
					}
					break;
				case 7:
					Log.w("DialerService", "ActionConstants.STOP_SERVICE");
					if (instance != null) {
						instance.exitService();
						Log.w("DialerService", "service stopped");
					}
					break;
				case 10:
					if (instance != null) {
						rejectCall(instance);
					}
					break;
				case 11:
					if (instance != null) {
						startRegistration(instance);
					}
					break;
				case 12:
					break;
				case 13:
					if (instance != null) {
						placeFreeCall(instance, (String) msg.obj);
					}
					break;
				case 14:
					if (instance != null) {
						instance.placeCallThroughCarrier((String) msg.obj);
					}
					break;
				case 15:
					if (instance != null) {
						startCall(instance, (String) msg.obj, 1, false);
					}
					break;
				case 20:
					if (instance != null) {
						openGroupMessage(instance, (String) msg.obj);
					}
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * Marks the dialer closed, shuts the provider down on its own thread and stops the service.
	 */
	private void exitService() {
		AppLog.d("DialerService exit");
		Log.w("DialerService", "Dialer service exit(): ");
		prefs.edit().putBoolean("DIALER_OPEN", false).apply();
		closeSipProvider();
		IntentUtil.onExit(this);
		stopSelf();
	}

	public enum DialerType {
		/**
		 * The default held in dialerType is EXPRESS_PLATINUM.
		 */
		EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, APP_SPECIFIC, TEST;
	}

	/**
	 * Runs on the thread started by connectSipProvider. It reuses an existing provider, wires it
	 * into every object that sends through it and starts it last.
	 */
	public final class SipInitializer implements Runnable {

		@Override
		public void run() {

			if (sipProvider == null) {
				sipProvider = SIPProvider.getInstance(DialerService.this);
			}
			if (!GlobalPrefs.getFlag("IS_GROUP_INFO_UPDATED")) {
				// Sends the key that dialerGuiReceiver handles to query all groups, until
				// refreshGroupInfo has set the flag.
				ActionBroadcaster.sendAction("TYPE_FORCE_LOAD_GROUP_INFO");
			}
			E2EMessenger.sipProvider = sipProvider;
			contactBlockHandler.sipProvider = sipProvider;
			SignalingConnection.getInstance().sipProvider = sipProvider;
			MessageServiceBridge.getInstance().sipProvider = sipProvider;
			sipProvider.signupManager.contactHandler = contactBlockHandler;
			sipProvider.start();
		}
	}

	/**
	 * Shutdown runs on a new thread. The field is nulled only after shutdown returns, and the lock
	 * guards only starting that thread.
	 */
	private synchronized void closeSipProvider() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (sipProvider != null) {
						SIPProvider.active = false;
						sipProvider.shutdown(false);
						sipProvider = null;
					} else {
						Log.w("DialerService", "SIPProvider is null. could not close it");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Dials through the phone's carrier, and does nothing unless call-through is enabled. The
	 * entry gets type 3, which saveCallLog's text falls back to as call-through. ACTION_CALL
	 * starts 300 ms after the outgoingcall broadcast, with the number formatted by DialNumberUtil.
	 */
	private void placeCallThroughCarrier(String number) {
		if (stunInfo.CALLTHROUGH) {
			callThroughEntry.number = number;
			callThroughEntry.date = System.currentTimeMillis();
			callThroughEntry.type = 3;
			isCallThrough = true;
			useVoip = false;
			if (sipProvider != null) {
				// The dialled number is also reported over the provider when one exists.
				new Thread(new DialedNumberInfoSender(this, number)).start();
			}
			final Intent callIntent = new Intent(Intent.ACTION_CALL);
			Uri uri = Uri.parse("tel:" + DialNumberUtil.format(number, prefs));

			sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
			callIntent.setData(uri);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			serviceHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(callIntent);
				}
			}, 300L);
			Answers.getInstance().logCustom(new CustomEvent("Call").putCustomAttribute("Type", "call_paid")
					.putCustomAttribute("User Identifier Hash", NetworkUtil.getHash(UserSession.getUserNumber())));
		}
	}

	/**
	 * Opens the call screen. The incoming flag is true unless the call screen is already visible.
	 * Kind 101 marks an audio call, and showIncomingCallNotification picks the audio or video text
	 * from it.
	 */
	public void showCallScreen(final String type, String otherPartyNumber) {

		boolean incoming = true;
		if (CallFrameGUIActivity.isVisible) {
			incoming = false;
		}
		Intent callIntent = new Intent(this, CallFrameGUIActivity.class);
		callIntent.putExtra("from_dialer", type);
		callIntent.putExtra("number", otherPartyNumber);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Cleared synchronously with commit before the call screen opens.
		prefs.edit().putBoolean("homekeyexit", false).commit();
		startActivity(callIntent);

		if (type.equals("incoming")) {
			showIncomingCallNotification(otherPartyNumber, incoming, 101);
		} else {
			showCallNotification(otherPartyNumber, "outgoing", 101);
		}

	}

	/**
	 * A missing camera permission opens the permission screen and, for incoming calls, rejects the
	 * call. Otherwise incoming calls also pass the codec type and outgoing calls clear
	 * homekeyexit. Notifications use kind 102.
	 */
	public void showVideoCallScreen(final String type, final String otherPartyNumber, String codecType) {

		boolean incoming = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getMissingVideoPermissions(this).length > 0) {
			Intent intent = new Intent(this, VideoPermissionRequestActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			if ("incoming".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getMissingVideoPermissions(this).length > 0) {
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							if (sipProvider != null) {
								sipProvider.rejectCall();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
			}
		} else {
			if (type.equals("incoming")) {

				incoming = !CallFrameGUIActivity.isVisible ? true : incoming;

				Intent callIntent = new Intent(this, CallFrameGUIActivity.class);
				callIntent.putExtra("from_dialer", type);
				callIntent.putExtra("is_video_call", true);
				callIntent.putExtra("number", otherPartyNumber);
				callIntent.putExtra("codec_type", codecType);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
				showIncomingCallNotification(otherPartyNumber, incoming, 102);
			} else {
				Intent callIntent = new Intent(this, CallFrameGUIActivity.class);

				callIntent.putExtra("from_dialer", type);
				callIntent.putExtra("number", otherPartyNumber);
				callIntent.putExtra("is_video_call", true);
				callIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				prefs.edit().putBoolean("homekeyexit", false).commit();
				startActivity(callIntent);
				showCallNotification(otherPartyNumber, "outgoing", 102);
			}
		}
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/** Shows the message as a toast from any thread, posting it to the service's handler. */
	public void showMessage(String message) {
		serviceHandler.post(new ToastRunnable(this, message));
	}

	private void showAlertDialog(String message) {
		Intent intent = new Intent(this, AlertDialogActivity.class);
		intent.putExtra("message", message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Runs on the thread pool executor, so it does not wait behind other AsyncTasks.
	 */
	private void loadLastContacts() {
		LastContactLoader contactLoader = new LastContactLoader();
		contactLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Ignores empty numbers and the user's own number, and needs IM enabled. It records the sender
	 * as a subscriber and asks for their public key.
	 */
	public void markMessageReceived(String number) {
		if (number.length() > 0 && !number.equals(UserSession.getUserNumber()) && SIPProvider.getStunInfo().IM) {
			DataHelper.getInstance(instance).createSubscriber(number);
			PublicKeyBroadcaster.requestBuddyPublicKey(this, number);
		}
	}

	public static String getSubscriptionId() {
		return UserSession.getUserNumber();
	}

	/**
	 * Loads the cached numbers and the contact map in the background.
	 */
	private class LastContactLoader extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadLastContactFromFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@SuppressWarnings("unchecked")
		private void loadLastContactFromFile() {
			if (!isLoadingContacts) {

				isLoadingContacts = true;

				// Nulled at the start of the load, so readers must handle null until the map is
				// rebuilt.
				contactMap = null;

				try {
					Thread.sleep(500L);
				} catch (Exception e) {
					e.printStackTrace();
				}

				DialerService activity = DialerService.this;
				try {
					// The file holds a Java-serialized List. If it is missing or unreadable, an
					// empty list is created only when none is in memory, and an existing list is
					// kept.
					ObjectInputStream input = new ObjectInputStream(activity.openFileInput("LAST_CONTACT.txt"));

					lastContactList = (List<String>) input.readObject();

					input.close();

					if (lastContactList != null) {
						Log.i("DialerService", "lastContact loaded. size: " + lastContactList.size());
					} else {
						Log.w("DialerService", "lastContact loaded and is null: ");
					}

					if (lastContactList == null) {
						lastContactList = new ArrayList<String>();
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (lastContactList == null) {
						lastContactList = new ArrayList<String>();
						Log.w("DialerService", "lastContact loaded in exception. size: " + lastContactList.size());
					}
				}

				// Rebuilt from the device contacts whatever the file held.
				contactMap = ContactUtil.loadContactMap(DialerService.instance);

				try {
					synchronized (contactsLock) {
						// notify wakes only one thread waiting on the lock.
						contactsLock.notify();
					}
				} catch (Exception ex) {
				}

				isLoadingContacts = false;
			}
		}
	}

	/**
	 * Maps status codes 1 to 35 to localized text, and any other code to an empty string. For
	 * example, 3 gives the unregistered text used when registration pauses.
	 */
	public String getCallStatusText(int state) {
		String callStatusText;
		switch (state) {
			case 1:
				callStatusText = getString(R.string.call_disconnected);
				break;
			case 2:
				callStatusText = getString(R.string.registering);
				break;
			case 3:
				callStatusText = getString(R.string.unregistered);
				break;
			case 4:
				callStatusText = getString(R.string.registered);
				break;
			case 5:
				callStatusText = getString(R.string.connected);
				break;
			case 6:
				callStatusText = getString(R.string.invalid_code);
				break;
			case 7:
				callStatusText = getString(R.string.incoming_call);
				break;
			case 8:
				callStatusText = getString(R.string.call_disconnected_from_other_side);
				break;
			case 9:
				callStatusText = getString(R.string.call_cancelled);
				break;
			case 10:
				callStatusText = getString(R.string.invalid_login);
				break;
			case 11:
				callStatusText = getString(R.string.call_was_not_answered);
				break;
			case 12:
				callStatusText = getString(R.string.call_rejected_by_server);
				break;
			case 13:
				callStatusText = getString(R.string.dialed_no_could_not_be_found);
				break;
			case 14:
				callStatusText = getString(R.string.request_timed_out_by_server);
				break;
			case 15:
				callStatusText = getString(R.string.requested_no_is_not_available);
				break;
			case 16:
				callStatusText = getString(R.string.callee_unavailable);
				break;
			case 17:
				callStatusText = getString(R.string.dialed_number_busy);
				break;
			case 18:
				callStatusText = getString(R.string.server_unable_to_process_call);
				break;
			case 19:
				callStatusText = getString(R.string.call_progressing);
				break;
			case 20:
				callStatusText = getString(R.string.opcode);
				break;
			case 21:
				callStatusText = getString(R.string.balance_colon);
				break;
			case 22:
				callStatusText = getString(R.string.group_has_been_created);
				break;
			case 23:
				callStatusText = getString(R.string.someone_has_added_you_to_this_group);
				break;
			case 24:
				callStatusText = getString(R.string.you_have_left_the_group);
				break;
			case 25:
				callStatusText = getString(R.string.someone_has_added_someone_to_group);
				break;
			case 26:
				callStatusText = getString(R.string.you_have_changed_group_name);
				break;
			case 27:
				callStatusText = getString(R.string.someone_has_changed_group_name);
				break;
			case 28:
				callStatusText = getString(R.string.you_have_added_someone_to_this_group);
				break;
			case 29:
				callStatusText = getString(R.string.someone_has_removed_you_from_the_group);
				break;
			case 30:
				callStatusText = getString(R.string.you_left_the_group);
				break;
			case 31:
				callStatusText = getString(R.string.someone_left_group);
				break;
			case 32:
				callStatusText = getString(R.string.you_have_removed_someone_from_group);
				break;
			case 33:
				callStatusText = getString(R.string.someone_has_removed_someone_from_the_group);
				break;
			case 34:
				callStatusText = getString(R.string.you_have_changed_group_image);
				break;
			case 35:
				callStatusText = getString(R.string.someone_has_changed_group_image);
				break;
			default:
				callStatusText = "";
				break;
		}
		return callStatusText;
	}

	/**
	 * Starts ringing and vibrating for an incoming call. The static ringing flag makes repeat
	 * calls during one ring do nothing. The audio mode is 0, MODE_NORMAL as the log says, when
	 * Bluetooth A2DP is on, and 1 otherwise.
	 */
	public void startRinging(String incomingNumber) {
		DefaultRingtone player = ringtonePlayer;
		if (!DefaultRingtone.ringing) {
			DefaultRingtone.ringing = true;
			if (player.audioManager.isBluetoothA2dpOn()) {
				Log.d("BluetoothTest", "isBluetoothA2dpOn: true : before ringing Setting audio mode to MODE_NORMAL ");
				player.audioManager.setMode(0);
			} else {
				player.audioManager.setMode(1);
			}
			Uri defaultUri = Uri.parse(AccountPreferences.getString("RINGTONE_URI", DefaultRingtone.getDefaultUri()));
			// a ringtone set for this caller overrides the default one
			Uri ringtoneUri = AccountPreferences.getString(incomingNumber + "RINGTONE_URI", "").length() != 0
					? Uri.parse(AccountPreferences.getString(incomingNumber + "RINGTONE_URI", DefaultRingtone.getDefaultUri())) : defaultUri;
			player.ringtone = RingtoneManager.getRingtone(player.context, ringtoneUri);
			player.handler.post(player.playRunnable);
			// Both the global and the per-caller vibration settings must be non-zero, each
			// defaulting to 1. A per-caller value that is missing (read as -1) uses the global
			// pattern. Repeat index 0 loops the pattern until cancelled.
			if (ProfilePrefs.getInt("VIBRATION_IN_CALL", 1) != 0
					&& ProfilePrefs.getInt(incomingNumber + "VIBRATION_IN_CALL", 1) != 0) {
				if (ProfilePrefs.getInt(incomingNumber + "VIBRATION_IN_CALL", -1) == -1) {
					player.vibrator.vibrate(DefaultRingtone.getVibrationPattern(ProfilePrefs.getInt("VIBRATION_IN_CALL", 1)), 0);
				} else {
					player.vibrator.vibrate(DefaultRingtone.getVibrationPattern(ProfilePrefs.getInt(incomingNumber + "VIBRATION_IN_CALL", 1)), 0);
				}
			}
			player.audioManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Undoes startRinging. Video calls switch to mode 3 and audio calls restore the saved mode.
	 * The speaker stays on only if the call screen turned it on. The pending play runnable is
	 * removed so it cannot restart the ringtone.
	 */
	public void stopRinging(boolean isVideo) {
		DefaultRingtone player = ringtonePlayer;
		player.audioManager.setStreamSolo(2, false);
		if (isVideo) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				player.audioManager.setMode(3);
			}
		} else {
			player.audioManager.setMode(player.savedMode);
		}
		DefaultRingtone.ringing = false;
		if (!CallFrameGUIActivity.isSpeakerOn) {
			player.audioManager.setSpeakerphoneOn(false);
		}
		player.vibrator.cancel();
		if (player.ringtone != null) {
			player.ringtone.stop();
			player.ringtone = null;
		}
		if (player.handler != null) {
			player.handler.removeCallbacks(player.playRunnable);
		}
	}

	public static void onRingingStopped() {
	}

	/**
	 * Only balances from the balance server or OTHERS are saved and shown. An empty string clears
	 * the shown balance.
	 */
	public void updateBalance(String balance, SIPProvider.BalanceSource source) {
		if (source.equals(SIPProvider.BalanceSource.BALANCE_SERVER) || source.equals(SIPProvider.BalanceSource.OTHERS)) {
			UserSession.saveBalance(balance);
			AppLog.d(source.toString() + " " + balance);
			broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_balance", balance);
		}
	}

	public static void onSubscriberAdded() {
	}

	/**
	 * Inserts the call into the log table and notifies its URI. A missed call (type 2) also bumps
	 * the missed counter unless the call log is on screen, and adds a chat row. Because only type
	 * 2 reaches that row, its text is always "Missed video call" or "Missed audio call" inside the
	 * <<<{{<<< and >>>}}>>> markers.
	 */
	public void saveCallLog(CallEntry entry) {
		DataHelper dataHelper = DataHelper.getInstance(this);
		try {
			ContentValues values = new ContentValues();
			values.put("number", entry.number);
			values.put("type", Short.valueOf(entry.type));
			values.put("date", Long.valueOf(entry.date));
			values.put("duration", Long.valueOf(entry.duration));
			values.put("call_type", Long.valueOf(entry.callType));
			values.put("is_video_call", Boolean.valueOf(entry.isVideoCall));
			values.put("call_rate", Double.valueOf(entry.callRate));
			if (!TextUtils.isEmpty(entry.recordFilePath)) {
				values.put("record_file_path", entry.recordFilePath);
			}
			int countryCode = UserSession.getCountryCode();
			// Also stores the number normalized with the user's country code.
			values.put("processed_number", NetworkUtil.normalizeNumber(entry.number, countryCode));
			if (dataHelper.writableDatabase.insert("log", null, values) > 0L) {
				dataHelper.appContext.getContentResolver().notifyChange(DataHelper.LOG_URI, null);
				// type 2 is a missed call
				if (entry.type == 2 && !CallLogFragment.isVisible) {
					MissedCallCounter.incrementMissedCallCount();
					MissedCallCounter.broadcastMissedCallCount();
				}
				if (entry.type == 2) {
					FileQueueEntry callMessage = new FileQueueEntry();
					callMessage.number = entry.number;
					callMessage.timestamp = entry.date;
					callMessage.notification = 0;
					callMessage.content = "<<<{{<<<" + (entry.isVideoCall
							? entry.type == 2 ? "Missed video call"
							: entry.type == 1 ? "Incoming video call"
							: entry.type == 0 ? "Outgoing video call" : "Call through video call"
							: entry.type == 2 ? "Missed audio call"
							: entry.type == 1 ? "Incoming audio call"
							: entry.type == 0 ? "Outgoing audio call" : "Call through audio call") + ">>>}}>>>";
					callMessage.messageType = 1;
					callMessage.callId = entry.number + System.currentTimeMillis() + NetworkUtil.getUniqueSuffix();
					callMessage.deliveryStatus = 200;
					callMessage.filePath = null;
					dataHelper.createMessageLog(callMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the number up in BlockDatabase.
	 */
	public static boolean isNumberBlocked(String number) {
		return BlockDatabase.isBlocked(number);
	}

	public static String getUserNumber() {
		return UserSession.getUserNumber();
	}

	public static String getPassword() {
		return UserSession.getPassword();
	}

	public static String getUserDisplayName() {
		return UserSession.getDisplayName();
	}

	/** The phone number the user signs up with. */
	public static String getPhoneNumber() {
		return UserSession.getPhone();
	}

	/**
	 * The key that the sign-up request carries (the provider's signupKey); the code check's digest
	 * mixes it in.
	 */
	public static String getHashKey() {
		return instance.sipProvider.signupKey.toString();
	}

	/**
	 * Empty until saveAccessNumber stores a value.
	 */
	public String getAccessNumber() {
		return prefs.getString("access", "");
	}

	/**
	 * Places a VoIP call. Without a network an alert appears. Without a known switch address and
	 * port, operator info is requested and the same alert appears.
	 */
	private void placeCall(String number, boolean isPaidCall) {

		if (!NetworkUtil.isNetworkAvailable(this)) {

			showAlertDialog(getString(R.string.error_no_data_connection));
		} else if (!SIPProvider.getStunInfo().SWITCH_IP.isEmpty() && SIPProvider.getStunInfo().SWITCH_PORT != 0) {

			// Example: "+1 (555) 010-0000" becomes "15550100000", and "0044 20" becomes "4420".
			String numberToCall = number.replaceAll("\\D", "");
			if (numberToCall.startsWith("00")) {
				numberToCall = numberToCall.substring(2);
			}
			useVoip = true;

			// Video calls are never paid.
			if (SIPProvider.callType == 1) {
				isPaidCall = false;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SIPProvider.callType == 1 && PermissionHelper.getMissingVideoPermissions(this).length > 0) {
				Intent intent = new Intent(this, VideoPermissionRequestActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Log.i("MobileDialer", "Number to call processed: " + numberToCall);
				final boolean paidFlag = isPaidCall;
				final String dialNumber = numberToCall;
				Thread t = new Thread() {
					@Override
					public void run() {
						// Checked again on the worker thread because the provider or switch info
						// can change after the outer check.
						if (sipProvider != null && !SIPProvider.getStunInfo().SWITCH_IP.isEmpty() && SIPProvider.getStunInfo().SWITCH_PORT > 0) {
							SIPProvider provider = sipProvider;
							ByteArray destination = new ByteArray(dialNumber);
							// Resets counters, tags and auth headers so the new dialog starts
							// clean. The incremented cseq is kept as inviteCseq, the call entry is
							// refilled as outgoing type 0, and the state moves to INVITE. ivrCall
							// is set when the destination equals the IVR extension.
							SIPProvider.inviteAttempts = 0;
							SIPProvider.authAttempts = 0;
							if (!destination.isEmpty()) {
								if (SIPProvider.getStunInfo().isSwitchAddressInvalid() && !provider.switchQueryPending) {
									provider.requestSwitchInfo();
								}
								SIPProvider.paidCall = paidFlag;
								SIPProvider.callId.reset();
								SIPProvider.fromTag.reset();
								SIPProvider.toTag.reset();
								Log.i("SIPProvider", "pmorel here");
								provider.inviteBuffer.reset();
								provider.responseCode = 0;
								provider.cseq++;
								provider.callCounter++;
								provider.authHeader.reset();
								provider.proxyAuthHeader.reset();
								provider.routeHeader.reset();
								provider.callStarted = true;
								provider.setCallee(destination);
								if (SIPProvider.currentCallEntry == null) {
									SIPProvider.currentCallEntry = new CallEntry();
								}
								SIPProvider.currentCallEntry.number = destination.toString();
								SIPProvider.currentCallEntry.date = System.currentTimeMillis();
								SIPProvider.currentCallEntry.type = 0;
								SIPProvider.currentCallEntry.callType = SIPProvider.paidCall ? 1L : 0L;
								SIPProvider.currentCallEntry.isVideoCall = SIPProvider.callType == 1;
								provider.inviteCseq = provider.cseq;
								SIPProvider.callState = CallState.INVITE;
								if (destination.toString().equals(SIPProvider.getStunInfo().IVR_EXTENSION.toString())) {
									provider.ivrCall = true;
								} else {
									provider.ivrCall = false;
								}
								provider.dialerService.broadcastInfoUpdate("");
							}
						} else {
							showMessage("App is syncing with server. Please wait a bit.");
						}
					}
				};
				t.start();
				// The call screen opens on the caller's thread at once, without waiting for the
				// worker above.
				if (SIPProvider.callType == 0) {
					showCallScreen("outgoing", numberToCall);
				} else {
					showVideoCallScreen("outgoing", numberToCall, "" + SIPProvider.getVideoCodec());
				}

				// One analytics event per call, labelled video, free or paid.
				if (SIPProvider.callType == 1) {
					Answers.getInstance().logCustom(new CustomEvent("Call").putCustomAttribute("Type", "Call Video")
							.putCustomAttribute("User Identifier Hash", NetworkUtil.getHash(UserSession.getUserNumber())));
				} else if (!isPaidCall) {
					Answers.getInstance().logCustom(new CustomEvent("Call").putCustomAttribute("Type", "call_free")
							.putCustomAttribute("User Identifier Hash", NetworkUtil.getHash(UserSession.getUserNumber())));
				} else {
					Answers.getInstance().logCustom(new CustomEvent("Call").putCustomAttribute("Type", "call_paid")
							.putCustomAttribute("User Identifier Hash", NetworkUtil.getHash(UserSession.getUserNumber())));
				}
			}
		} else {

			new OperatorInfoRequest(this).start();

			showAlertDialog(getString(R.string.error_no_data_connection));
		}
	}

	/**
	 * Runnable form of showMessageNotification so it can be posted to a handler. The number,
	 * message, group id and extra come from setFields.
	 */
	public final class MessageNotifier implements Runnable {
		String number;
		String message;
		String groupId;
		String extra;

		MessageNotifier() {
		}

		public static void setFields(MessageNotifier notifier, String number, String message, String groupId, String extra) {
			notifier.number = number;
			notifier.message = message;
			notifier.groupId = groupId;
			notifier.extra = extra;

		}

		@Override
		public void run() {
			DialerService service = DialerService.this;
			String number = this.number;
			String message = this.message;
			String groupID = this.groupId;
			// && binds tighter than ||. No notification is shown when the single chat for this
			// number is on screen, or the group chat for this group id is, and pending lines are
			// then cleared.
			if (MessageFragment.isVisible && groupID.length() == 0 && number.equalsIgnoreCase(MessageFragment.currentNumber)
					|| MessageFragmentGroup.isVisible && groupID.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
				DialerService.pendingMessages.clear();
			} else {
				// Keeps at most 10 lines: at 10 the oldest is dropped before the new one is added.
				if (DialerService.pendingMessages.size() >= 10) {
					DialerService.pendingMessages.remove(0);
				}
				// Wrapped payloads become readable text. Example: "Hello_:::*:::_xyz" is cut at
				// the marker to "Hello'".
				if (message.startsWith("sticker:{{") && message.endsWith("}}")) {
					message = "You have received a sticker";
				} else if (LocationRequestDetector.isLocationRequest(message)) {
					message = service.getString(R.string.youHaveReceivedLocationRequest);
				} else if (message.startsWith("location:{{") && message.endsWith("}}")) {
					message = service.getString(R.string.you_have_received_location_tap_to_see_it);
				} else if (message.startsWith("sendFILE:{{{") && message.endsWith("}}}")) {
					message = service.getString(R.string.you_have_received_file_tap_to_see_it);
				} else if (message.startsWith("contact:{{") && message.endsWith("}}")) {
					message = service.getString(R.string.contactInfoReceived);
				} else if (message.contains("_:::*:::_")) {
					message = message.substring(0, message.indexOf("_:::*:::_")) + "'";
				}
				DialerService.pendingMessages.add(message);

				Log.i("DialerService", "ShowNotification - number: " + number + " message: " + message);
				// The notification shows every pending line, not just the newest.
				service.notificationHelper = CallNotificationBuilder.getInstance(service);
				service.notificationHelper.showMessageNotification(number, DialerService.pendingMessages, groupID);
				UnseenImsNotifier.broadcastUnseenImsSignal();
				if (service.prefs != null && ProfilePrefs.getBoolean("POPUP_NOTIFICATION", true)) {
					if (TextUtils.isEmpty(groupID)) {
						ProfilePrefs.getBoolean(number + "POPUP_NOTIFICATION", true);
					} else {
						ProfilePrefs.getBoolean(groupID + "POPUP_NOTIFICATION", true);
					}
				}
			}
		}
	}

	/**
	 * Same filtering, capping and placeholder rules as MessageNotifier.run, called directly
	 * instead of posted.
	 */
	public void showMessageNotification(String number, String message, final String groupID) {

		if (MessageFragment.isVisible && groupID.length() == 0 && number.equalsIgnoreCase(MessageFragment.currentNumber)
				|| MessageFragmentGroup.isVisible && groupID.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
			DialerService.pendingMessages.clear();
		} else {
			if (DialerService.pendingMessages.size() >= 10) {
				DialerService.pendingMessages.remove(0);
			}
			if (message.startsWith("sticker:{{") && message.endsWith("}}")) {
				message = "You have received a sticker";
			} else if (LocationRequestDetector.isLocationRequest(message)) {
				message = getString(R.string.youHaveReceivedLocationRequest);
			} else if (message.startsWith("location:{{") && message.endsWith("}}")) {
				message = getString(R.string.you_have_received_location_tap_to_see_it);
			} else if (message.startsWith("sendFILE:{{{") && message.endsWith("}}}")) {
				message = getString(R.string.you_have_received_file_tap_to_see_it);
			} else if (message.startsWith("contact:{{") && message.endsWith("}}")) {
				message = getString(R.string.contactInfoReceived);
			} else if (message.contains("_:::*:::_")) {
				message = message.substring(0, message.indexOf("_:::*:::_")) + "'";
			}
			DialerService.pendingMessages.add(message);

			Log.i("DialerService", "ShowNotification - number: " + number + " message: " + message);
			notificationHelper = CallNotificationBuilder.getInstance(this);
			notificationHelper.showMessageNotification(number, DialerService.pendingMessages, groupID);
			UnseenImsNotifier.broadcastUnseenImsSignal();
			if (prefs != null) {
				ProfilePrefs.getBoolean("POPUP_NOTIFICATION", true);
			}
		}
	}

	/**
	 * Shows the incoming-call notification only when the user is logged in, ready for
	 * notifications and both notification settings are on. It uses the contact name or the number,
	 * and the rounded profile photo or the default avatar.
	 */
	private void showIncomingCallNotification(String number, boolean incoming, int callKind) {
		notificationHelper = CallNotificationBuilder.getInstance(this);
		CallNotificationBuilder notifier = notificationHelper;
		boolean isNotificationEnabled = UserSession.isLoggedIn() && ProfilePrefs.getBoolean("USER_READY_FOR_NOTIFICATION",
				false) && ProfilePrefs.getBoolean("SHOW_NOTIFICATION", true) && ProfilePrefs.getBoolean("POPUP_NOTIFICATION", true);
		if (isNotificationEnabled) {
			String callerName = ContactUtil.getContactName(notifier.context, number);

			Bitmap bitmap = ProfilePhotos.getProfilePhoto(notifier.context, number);
			if (bitmap == null) {
				bitmap = notifier.defaultAvatar;
			}
			bitmap = ImageUtil.getRoundedBitmap(bitmap);

			callerName = callerName != null ? callerName : number;
			final String msg = callKind == 101 ? notifier.context.getString(R.string.incoming_call) : notifier.context.getString(R.string.incoming_video_call);
			notifier.setContent(callerName, bitmap, msg);
			NotificationManager notificationManager = notifier.notificationManager;

			NotificationCompat.Builder notificationBuilder = notifier.createBuilder();

			Intent dismissIntent = new Intent(notifier.context, CallFrameGUIActivity.class);
			Intent acceptIntent = new Intent(notifier.context, CallFrameGUIActivity.class);

			dismissIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			dismissIntent.putExtra("app.intent.incoming_call", "dismiss");
			// Dismiss and accept use different request codes, 1005 and 1004. PendingIntent
			// equality ignores extras, so a shared code would make one update replace the other.
			PendingIntent dismissPending = PendingIntent.getActivity(notifier.context, 1005, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			acceptIntent.putExtra("app.intent.incoming_call", "accept");
			PendingIntent acceptPending = PendingIntent.getActivity(notifier.context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (notifier.largeIcon != null) {
				notificationBuilder.setLargeIcon(notifier.largeIcon);
			}

			notificationBuilder.setSmallIcon(notifier.smallIcon).setContentTitle(notifier.title).setContentText(notifier.text)
					.addAction(R.drawable.content_remove, notifier.context.getString(R.string.button_cancel), dismissPending)
					.addAction(R.drawable.device_access_call, notifier.context.getString(R.string.answer_button), acceptPending).setOngoing(true).setColor(Color.WHITE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (incoming) {
					notificationBuilder.setPriority(Notification.PRIORITY_LOW);
				} else {
					notificationBuilder.setPriority(Notification.PRIORITY_LOW);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
			}

			NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();

			notiStyle.setBigContentTitle(notifier.title);
			notiStyle.bigText(notifier.text);

			notificationBuilder.setStyle(notiStyle);

			Notification notification = notificationBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// A fixed id, so a newer incoming call replaces the earlier notification.
			notificationManager.notify(40006, notification);
		}
	}

	private void showCallNotification(String number, String state, int callKind) {
		// Delegates to the shared builder with the call state text and kind.
		notificationHelper = CallNotificationBuilder.getInstance(this);
		notificationHelper.showCallNotification(number, state, callKind);
	}

	public void broadcastDisplayDuration(String duration) {
		broadcastDialerExtra("display_duration", duration);
	}

	public void broadcastDisplayRate(String rate) {
		broadcastDialerExtra("display_rate_during_call", rate);
	}

	public void broadcastDisplayPackage(String message) {
		broadcastDialerExtra("display_package_during_call", message);
	}

	public void broadcastStatus(String status) {
		broadcastDialerExtra("display_status", status);
	}

	/**
	 * Checks DataHelper's subscriber records.
	 */
	public boolean isSubscribed(String number) {
		return DataHelper.getInstance(this).isSubscriber(number);
	}

	/**
	 * Marks the message with this caller id as seen, status 3210 with the current time, in both
	 * group_messages and messages. Each table's URI is notified only when a row there changed.
	 */
	public void markMessagesSeen(String callerId) {
		DataHelper dataHelper = DataHelper.getInstance(this);
		Log.v("mLatitude", "updateGroupMessageSeenStatus");
		try {
			ContentValues values = new ContentValues();
			values.put("deliverystatus", Integer.valueOf(3210));
			values.put("seentime", Long.valueOf(System.currentTimeMillis()));
			if (dataHelper.writableDatabase.update("group_messages", values, "callerid = ?", new String[]{callerId}) > 0) {
				dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
			}
			Log.v("DataHelper", "updateGroupMessageSeenStatus: " + callerId + " has been updated to seen");
		} catch (Exception e) {
			e.printStackTrace();
		}
		DataHelper dataHelper2 = DataHelper.getInstance(this);
		Log.v("mLatitude", "updateMessageSeenStatus");
		try {
			ContentValues values = new ContentValues();
			values.put("deliverystatus", Integer.valueOf(3210));
			values.put("seentime", Long.valueOf(System.currentTimeMillis()));
			if (dataHelper2.writableDatabase.update("messages", values, "callerid = ?", new String[]{callerId}) > 0) {
				dataHelper2.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
			}
			Log.v("DataHelper", "updateMessageSeenStatus: " + callerId + " has been updated to seen");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the default server when the url is empty or the text "null". It then derives
	 * every ProfileStorage endpoint by appending a fixed path to the url.
	 */
	public static void setServerUrl(String url) {

		String SERVER_URL = "http://203.0.113.16/app/";

		if (TextUtils.isEmpty(url) || url.equals("null")) {
			url = SERVER_URL;
			serverUrl = SERVER_URL;
		}
		serverUrl = url;

		ProfileStorage.profilePictureUrl = url + "/profilePictureHandler.do";
		ProfileStorage.attachmentDownloadUrl = url + "/api/downloadAttachment.jsp";
		ProfileStorage.fileTransferUrl = url + "/UploadDownloadFile.do";
		ProfileStorage.signupCountryUrl = url + "/api/signupPin.jsp?type=country";
		ProfileStorage.countryUrl = url + "/api/country.jsp";
	}

	public void broadcastForwardQuery(String forwardingNumber) {
		Intent intent = new Intent("CALL_FORWARDING_QUERY_ACTION");
		intent.putExtra("call_forwarding_number", forwardingNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	public void broadcastForwardAddChange(String forwardingNumber) {
		Intent intent = new Intent("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
		intent.putExtra("call_forwarding_number", forwardingNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	public void broadcastForwardDisable(String status) {
		Intent intent = new Intent("CALL_FORWARDING_DISABLE_ACTION");
		intent.putExtra("call_forwarding_disable_status", status);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public static void onCallForwardingUpdated() {
	}

	/** The push token is stored: a registration now takes it to the switch, which pushes with it. */
	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Posted to the handler thread. It resends the registration only while registered, so
			// an unregistered service picks the token up at its next registration.
			serviceHandler.post(new Runnable() {
				@Override
				public void run() {
					if (sipProvider != null && SIPProvider.registered) {
						sipProvider.sendRegistration(SIPProvider.REGISTRATION_EXPIRES);
					}
				}
			});
		}
	};

	public String getGcmRegistrationId() {
		return prefs.getString("gcm_registration_id", "");
	}

	public static String getMyNumber() {
		return UserSession.getUserNumber();
	}

	/**
	 * Writes only when no access number is stored, so the first value stays.
	 */
	public void saveAccessNumber(String access) {
		if (getAccessNumber().length() == 0) {
			prefs.edit().putString("access", access).commit();
		}
	}

	/**
	 * Example: "+8801712" becomes "8801712" and "0044123" becomes "44123". "01155" becomes "55".
	 * "0171" becomes the country code plus "171", with the code taken from user_country_code or
	 * derived from the user's own number. "00" is tested before "011", so "0011" becomes "11".
	 */
	public String processNumber(String number) {
		Log.i("MobileDialer", "Number to call: " + number);

		if (number.startsWith("+")) {
			Log.i("MobileDialer", "Number to call starts with: +");
			number = number.substring(1);
		}

		if (number.startsWith("00")) {
			Log.i("MobileDialer", "Number to call starts with: 00");
			number = number.substring(2);
		} else if (number.startsWith("011")) {
			Log.i("MobileDialer", "Number to call starts with: 011");
			number = number.substring(3);
		} else if (number.startsWith("0")) {
			String userCountryCode = prefs.getString("user_country_code", NetworkUtil.getCountryCode(UserSession.getUserNumber()));
			Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + userCountryCode);
			number = userCountryCode + number.substring(1);
		}
		return number;
	}

	/**
	 * Empty while operator info is unknown. connectSipProvider waits for it before starting the
	 * provider.
	 */
	public String getOpCode() {
		return prefs.getString("op_code", "");
	}

	public enum CallConnectedFrom {
		ACCEPT, M200OK
	}

	/**
	 * The call screen learns whether the call connected through a local accept or a 200 OK.
	 */
	public void broadcastCallConnected(CallConnectedFrom from) {
		if (from == CallConnectedFrom.ACCEPT) {
			broadcastDialerExtra("callConnectedFrom", "accept");
		} else {
			broadcastDialerExtra("callConnectedFrom", "200ok");
		}
	}

	public static int getVersionCode() {
		return 2010190;
	}

	public void broadcastVideoAccept(int result) {
		broadcastDialerExtra("video_accept", String.valueOf(result));
	}

	public static void onVideoCallStarted() {
	}

	public static void onVideoCallEnded() {
	}

	public static void onVideoCallPaused() {
	}

	public void broadcastCallSwitch(boolean isVideoCall) {
		Intent intent = new Intent("call_switch_action");
		intent.putExtra("is_video_call", isVideoCall);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void broadcastVideoStatus(String number, int videoEnabled) {
		Log.e("DialerService", "changeVideoStatus: number: " + number + " videoEnabled: " + videoEnabled);

		Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
		intent.putExtra("video_status_number", number);
		intent.putExtra("video_status", videoEnabled);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Upserts the delivery time into the status row for this message id and recipient. A new row
	 * carries only this time. The fallback update changes only delivery_time, so an existing seen
	 * time stays. Listeners are told only when the insert or update succeeds.
	 */
	public static void updateDeliveryTime(String callId, String number, long time) {
		Log.i("DialerService", "CallID: " + callId + " number : " + number + " delivery time: " + time);
		ContentValues values = new ContentValues();
		values.put("callerid", callId);
		values.put("number", number);
		values.put("delivery_time", Long.valueOf(time));
		long insertWithOnConflict = MessageStatusDatabase.writeDatabase.insertWithOnConflict("message_status_table",
				null, values, 4);
		Log.i("status",
				"CallID: " + callId + " number : " + number + " delivery time: " + callId + " rowAffected: " + insertWithOnConflict);
		// the row already exists, so update it instead
		if (insertWithOnConflict == -1L) {
			ContentValues values1 = new ContentValues();
			values1.put("delivery_time", Long.valueOf(time));
			insertWithOnConflict = MessageStatusDatabase.writeDatabase.updateWithOnConflict("message_status_table",
					values1, "callerid=? and number=?", new String[]{callId, number}, 5);
		}
		if (insertWithOnConflict != -1L) {
			XDatabaseEvents.send("SEEN_DELIVERED_STATUS_UPDATED");
			XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
		}
		Log.i("DialerService",
				"CallID: " + callId + " number : " + number + " delivery time: " + time + " rowid: " + insertWithOnConflict);
	}

	/**
	 * Mirror of updateDeliveryTime for seen_time. Example: delivered at 100 and then seen at 200
	 * leaves one row holding both times.
	 */
	public static void updateSeenTime(String callId, String number, long time) {
		Log.i("DialerService", "CallID: " + callId + " number : " + number + " seen time: " + time);
		ContentValues values = new ContentValues();
		values.put("callerid", callId);
		values.put("number", number);
		values.put("seen_time", Long.valueOf(time));
		long insertWithOnConflict = MessageStatusDatabase.writeDatabase.insertWithOnConflict("message_status_table",
				null, values, 4);
		Log.i("status",
				"CallID: " + callId + " number : " + number + " seen time: " + callId + " rowAffected: " + insertWithOnConflict);
		// the row already exists, so update it instead
		if (insertWithOnConflict == -1L) {
			ContentValues values1 = new ContentValues();
			values1.put("seen_time", Long.valueOf(time));
			insertWithOnConflict = MessageStatusDatabase.writeDatabase.updateWithOnConflict("message_status_table",
					values1, "callerid=? and number=?", new String[]{callId, number}, 5);
		}
		if (insertWithOnConflict != -1L) {
			XDatabaseEvents.send("SEEN_DELIVERED_STATUS_UPDATED");
			XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_STATUS);
		}
		Log.i("DialerService",
				"CallID: " + callId + " number : " + number + " seen time: " + time + "rowid: " + insertWithOnConflict);
	}

	/**
	 * Tracks carrier calls. Any state other than idle sets isInCall. Going off-hook during a
	 * connected VoIP call puts it on hold, and returning to idle releases the hold if the VoIP
	 * call is still connected. Ringing alone never holds the VoIP call.
	 */
	private final class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			AppLog.d(state + " " + incomingNumber);

			if (state == TelephonyManager.CALL_STATE_IDLE) {
				isInCall = false;
			} else {
				isInCall = true;
			}

			// hold the VoIP call while a GSM call is active
			if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null) {
				if (SIPProvider.callState == CallState._200_OK) {
					SIPProvider.onHold = true;
					return;
				}
			}
			if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null) {
				if (SIPProvider.callState == CallState._200_OK) {
					SIPProvider.onHold = false;
				}
			}
		}
	}

	/**
	 * Downloads the user's own picture unless its hash equals mypichash or a download is already
	 * pending. On success the pending mark is removed and the new hash is stored.
	 */
	public void downloadProfilePicture(final String hashCode) {
		String currentPic = prefs.getString("mypichash", "");
		if (!hashCode.equals(currentPic) && !profilePicPending.contains(UserSession.getUserNumber())) {
			Log.i("DialerService", "in downloading pro pic");
			profilePicPending.add(UserSession.getUserNumber());

			serviceHandler.post(new Runnable() {
				@Override
				public void run() {
					new ProfileStorage(DialerService.this).downloadProfilePicture(ProfileStorage.getProfileFile(DialerService.this, null), null,
							ProfileStorage.profilePictureUrl, getUserNumber(), getPassword(), getUserNumber(), new ProfileStorage.DownloadListener() {

								@Override
								public void onDownloaded() {
									profilePicPending.remove(getUserNumber());
									try {
										prefs.edit().putString("mypichash", hashCode).apply();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				}
			});
		}
	}

	/**
	 * Sends one directory search. It clears the old results, resets the search state, uses the
	 * query as the session id and builds the packet in a 1000-byte buffer. The retry thread starts
	 * only after the first send.
	 */
	public final class ContactSearchTask implements Runnable {
		String query;

		public ContactSearchTask(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			if (sipProvider != null && sipProvider.signupManager != null) {
				SignupManager signupManager = sipProvider.signupManager;
				try {
					Log.v("sendLabelRequest", "sendSearchContactRequest " + query);
					DirectorySearchContactSelectionFragment.searchResults.clear();
					signupManager.retryTask = signupManager.new SearchRetryTask(System.currentTimeMillis());
					signupManager.searchState = new SearchContactUtil();
					signupManager.sessionId = query;
					byte[] packetBytes = new byte[1000];
					int length = SignupManager.buildSearchPacket(packetBytes, query);
					DatagramPacket packet = new DatagramPacket(packetBytes, length);
					packet.setSocketAddress(signupManager.sipProvider.serverAddress);
					signupManager.searchThread = new Thread(signupManager.retryTask);
					signupManager.sipProvider.sendPacket(packet);
					signupManager.searchThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void broadcastNumberUpdate(String number) {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_number", number);
	}

	public void setLastNumber(String number) {
		this.lastNumber = number;
	}

	public void broadcastOperatorWebsite() {
		broadcastDialpadExtra("com.elvalio.itelmobiledialer.message.update_operator_website", "");
	}

	public final class LocalBinder extends Binder {
		/**
		 * Returns the static instance, which is null before onCreate finishes or after onDestroy.
		 */
		static DialerService getService() {
			return instance;
		}
	}
}
