/*
 * Android service that keeps the public static networkType field current by polling the device's
 * active connection on a timer. onStartCommand reads the polling interval and other extras, then
 * replaces any running Timer with a new one that runs NetworkCheckTask at once and every interval
 * seconds after. Each run calls updateNetworkType, which maps Wi-Fi to WIFI, mobile data to
 * ETISALAT, DU or UNDEFINED by operator name, and no connection to UNDEFINED. onDestroy cancels
 * the timer.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ConnectionService extends Service {
    public static enum NetworkType {
		ETISALAT_WIFI, ETISALAT_3G, ETISALAT_SOCIAL, ETISALAT_FREE, DU_WIFI, DU_3G, DU_SOCIAL, DU_FREE,  UNDEFINED, WIFI, ETISALAT, DU
	}
    public static String logTag = "ConnectionService";
	public static String intervalExtraKey = "interval";
	public static String urlPingExtraKey = "url_ping";
	public static String activityNameExtraKey = "activity_name";
	/**
	 * Holds the latest classification, starting as UNDEFINED until the first check; it is written
	 * from the Timer's background thread.
	 */
	public static NetworkType networkType = NetworkType.UNDEFINED;
	private String activityName;
	private boolean checkInProgress = false;
	private boolean networkChecked = false;
	TelephonyManager telephonyManager = null;

	/**
	 * Polling period in seconds, multiplied by 1000 for Timer's millisecond period, so the default
	 * 10 gives 10000 ms.
	 */
	private int interval = 10;
	private String serverHost = null;
	private String urlPing = null;
	private Timer timer = null;
	private String lastOperator = null;
	int port = 80;

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With a null intent the extras from the previous start are kept.
		if (intent != null) {
			interval = intent.getIntExtra(intervalExtraKey, 10);
			urlPing = intent.getStringExtra(urlPingExtraKey);
			activityName = intent.getStringExtra(activityNameExtraKey);

		}
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Cancelling the old timer first keeps repeated start commands to a single polling thread
		// instead of stacking tasks.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// Timer.schedule throws IllegalArgumentException for a period of zero or less, so the
		// interval extra must be positive.
		timer.schedule(new NetworkCheckTask(), 0, interval * 1000);
		if(DialerService.isSmsPending){
			Log.w(logTag, "Network checker started");
		}
		return super.onStartCommand(intent, flags, startId);		
	}

	/**
	 * Updates {@link #networkType} from the active network and returns whether a connection was found.
	 */
	private boolean updateNetworkType() throws SocketException, UnknownHostException, IOException, JSONException, InterruptedException {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connectionFound = false;
		// A null result means no active network, so connectionFound stays false.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			connectionFound = true;
			int infoType = info.getType();
			if (infoType == ConnectivityManager.TYPE_WIFI) {
				networkType = NetworkType.WIFI;
			} else if (infoType == ConnectivityManager.TYPE_MOBILE) {
				String operatorName = telephonyManager.getNetworkOperatorName().toUpperCase();
				@SuppressWarnings("deprecation")
				int telephonyNetworkType = telephonyManager.getNetworkType();
				if(DialerService.isSmsPending){
					Log.i(logTag, "Operator Name: " + operatorName);
				}
				// Matching ignores case, and "etisalat" is tested first, so a name containing both
				// strings maps to ETISALAT; "Du" becomes "du" and maps to DU.
				if(operatorName.toLowerCase().contains("etisalat")) {
						networkType = NetworkType.ETISALAT;
				}else if(operatorName.toLowerCase().contains("du")){
					networkType = NetworkType.DU;
				}else {
					networkType = NetworkType.UNDEFINED;
				}
			}
		}
		// Other connection types count as found but leave networkType at its previous value.
		if (connectionFound == false) {
			if(DialerService.isSmsPending){
			Log.d("Noconnection", "Jordan");
			}
			networkType = NetworkType.UNDEFINED;
		}
		return connectionFound;
	}
	
	/**
	 * Checked exceptions are caught and printed so a failed check does not propagate out of run
	 * and end the Timer's thread.
	 */
	final class NetworkCheckTask extends TimerTask {
		
		@Override
		public final void run() {
			try {
				updateNetworkType();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
		}
	}
	@Override
	public void onDestroy() {
		// timer is assigned only in onStartCommand, so this expects the service to have been
		// started.
		timer.cancel();
		super.onDestroy();
	}
}
