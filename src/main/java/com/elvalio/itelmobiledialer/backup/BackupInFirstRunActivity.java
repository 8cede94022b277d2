/*
 * Runs the first-run restore screen: it connects to Google Drive, looks for a SQLite backup titled
 * with the session's database name, shows that backup's date and size, and can copy it into the
 * app's database path. Control passes from onResume through startDriveConnection to onConnected,
 * which requests new Drive contents with mode set to 1. BackupResultCallback reads mode when that
 * result arrives and chooses between search, upload and download. The activity shares driveClient,
 * prefs, mode and restoreRetries with BackupResultCallback and BackupDownloadTask. Every way out
 * goes through returnToPrepareDialer, which passes backupRestored on.
 */
package com.elvalio.itelmobiledialer.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.internal.bs;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseEntryManager;
import com.elvalio.itelmobiledialer.signup.PrepareDialerActivity;
import com.elvalio.itelmobiledialer.storage.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The activity is its own connection and failure listener, so the outcome of each connect() call
 * lands in onConnected or onConnectionFailed below.
 */
public class BackupInFirstRunActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Built lazily in startDriveConnection. BackupResultCallback and BackupDownloadTask use this
	 * same client, so it must be connected before any mode runs.
	 */
	GoogleApiClient driveClient;
	ScrollView scrollView;
	View checkBackupHolder, backupFoundHolder;
	Button checkBackupButton;
	ImageView loadingIcon;
	TextView dateText, sizeText;
	/**
	 * Set only in onActivityResult, from the response_drive_id extra.
	 */
	private DriveId driveId;
	
	/**
	 * Chooses what BackupResultCallback does with the next new-contents result: 1 searches, 2
	 * uploads the local database, 3 downloads the newest backup. The callback reads the value when
	 * the result arrives, not when the request was made.
	 */
	int mode = 1;
	/**
	 * Decremented on each failed download and on each failed query in mode 3, and a new attempt
	 * starts while it is still zero or above. Starting from 5, that allows six attempts in all:
	 * after the sixth failure it drops to -1 and the restore gives up.
	 */
	int restoreRetries = 5;
	/**
	 * Counts onConnectionFailed calls for the life of the activity and is never reset.
	 */
	int connectionFailures = 0;
	/**
	 * The MobileDialer preferences, which hold last_backup_date, last_backup_size and
	 * google_drive_backup_id.
	 */
	SharedPreferences prefs;
	
	/**
	 * Written by BackupDownloadTask from the result of the copy, and passed to
	 * PrepareDialerActivity as KEY_IS_BACK_UP_RESTORED. It stays false unless a copy completes.
	 */
	private boolean backupRestored=false;

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("BackupGooGleDrive","BackupInFirstRunActivity onCreate enter");
		setContentView(R.layout.activity_drive_test);

		
		checkBackupButton = (Button) findViewById(R.id.bCheckForBackUp);
		loadingIcon = (ImageView)findViewById(R.id.ivLoadingProgress);
		// Turns the icon about its own centre once per second. With 500 repeats the spin lasts
		// about eight minutes.
		RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		rotate.setDuration(1000L);
		rotate.setRepeatCount(500);
		rotate.setInterpolator(new LinearInterpolator());
		
		loadingIcon.startAnimation(rotate);
		loadingIcon.setVisibility(View.VISIBLE);
		
		// Lets the user reconnect by hand. startDriveConnection hides the button again as soon as
		// the attempt starts.
		checkBackupButton.setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					startDriveConnection();
			}
		});
		this.checkBackupHolder = (View) findViewById(R.id.checkBackUpHolder);
		this.backupFoundHolder = (View) findViewById(R.id.backupFoundHolder);
		// The backup details stay hidden until searchForBackup finds a valid newest entry.
		this.backupFoundHolder.setVisibility(View.GONE);
		this.prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		
		this.scrollView = (ScrollView) this
				.findViewById(R.id.scroll_view_backup_view);
		this.scrollView.setVisibility(View.GONE);

		this.dateText = (TextView) this.findViewById(R.id.tv_backup_date);

		this.sizeText = (TextView) this.findViewById(R.id.tv_backup_size);

		Log.i("BackupGooGleDrive","BackupInFirstRunActivity onCreate exit");
	}

	@Override
	protected void onResume() {
		Log.i("BackupGooGleDrive","BackupInFirstRunActivity onResume enter");
 		super.onResume();
 		// onStop disconnects, so each return to the foreground connects again, and onConnected
 		// then starts a new search.
 		startDriveConnection();
		Log.i("BackupGooGleDrive","BackupInFirstRunActivity onResume exit");
	}    
	
	/**
	 * The client is built once and reused, so later calls only repeat connect() on it. onStop calls
	 * disconnect() on this same instance.
	 */
	public final void startDriveConnection(){
		
		loadingIcon.setVisibility(View.VISIBLE);
		checkBackupButton.setVisibility(View.GONE);
		
		if (driveClient == null) {
			driveClient = new GoogleApiClient.Builder(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		driveClient.connect();
	}

	@Override
	protected void onStop() {
		Log.i("BackupGooGleDrive","BackupInFirstRunActivity onStop enter");
		super.onStop();
		if (driveClient != null) {
			driveClient.disconnect();
		}
		Log.i("BackupGooGleDrive","BackupInFirstRunActivity onStop exit");
	}

	@Override
	public final void onConnectionFailed(ConnectionResult result) {
		// The count is raised before the checks below, so the first failure sees 1.
		connectionFailures ++;
		Log.i("BackupGooGleDrive", "GoogleApiClient connection failed: "
				+ result.toString());
		// The session is cleared on every failure, before the code decides whether a resolution is
		// tried.
		UserSession.clearSession();
		// With no resolution, the Play services error dialog is shown and the user is sent back at
		// once. With a resolution, only the first failure launches it, and any later failure
		// returns to PrepareDialerActivity.
		if (!result.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode())
					.show();
			returnToPrepareDialer();
		}
		else if(connectionFailures<2) {
			try {
				// When the resolution activity closes, onResume runs again and calls connect().
				// The retry therefore does not rely on request code 1, which onActivityResult
				// hands on to super.
				result.startResolutionForResult(this, 1);
			} catch (IntentSender.SendIntentException e) {
				Log.e("BackupGooGleDrive",
						"Exception while starting resolution activity", e);
			}
		} else {
			returnToPrepareDialer();
		}

	}

	@Override
	public final void onConnected(Bundle connectionHint) {
		Log.i("BackupGooGleDrive", "Looking for backup");
		getString(R.string.looking_for_backups);
		showLoading();
		// Every successful connection, including one after a resolution, starts the flow in mode
		// 1.
		OnClickIsBackupAvailable(null);
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		Log.i("BackupGooGleDrive", "GoogleApiClient onConnectionSuspended: "
				+ cause);
	}

	/**
	 * Takes a View so a layout onClick can call it. Callers in code pass null.
	 */
	public void finishActivity(View v) {
		if (driveClient != null) {
			driveClient.disconnect();
		}
		returnToPrepareDialer();
	}

	/**
	 * In modes 1 and 3 nothing is written to the requested contents. The request only routes its
	 * result through resultCallback, which then branches on mode.
	 */
	public void OnClickIsBackupAvailable(View v) {
		mode = 1;
		Drive.DriveApi.newDriveContents(driveClient).setResultCallback(resultCallback);
	}

	public void onClickUpdateBackupToDrive(View v) {
		// In this mode the new contents become the body of the uploaded file.
		mode = 2;
		Drive.DriveApi.newDriveContents(driveClient).setResultCallback(resultCallback);
	}

	public void onClickCopyBackupToAppData(View v) {
		getString(R.string.restoring_backups);
		showLoading();
		// The mode is set before the request, because the callback reads it only once the result
		// arrives.
		mode = 3;
		Drive.DriveApi.newDriveContents(driveClient).setResultCallback(resultCallback);
	}

	/**
	 * Called by BackupResultCallback after requestSync, whether or not the sync succeeded. It
	 * queries for matching backups, deletes every match except the newest, and stores the newest
	 * one's date and size.
	 */
	public final void searchForBackup() {
		String backUpFilename = UserSession.getDatabaseName();
		Log.w("BackupGooGleDrive", "Backup we are looking for: " + backUpFilename);
		Log.w("BackupGooGleDrive", backUpFilename);
		// Both the MIME type and the title must match exactly, so a file with the right title but
		// another type is ignored.
		Query query = new Query.Builder()
				.addFilter(Filters.and(
						Filters.eq(
								SearchableField.MIME_TYPE,
								"application/x-sqlite3"),
						Filters.eq(
								SearchableField.TITLE,
								backUpFilename))).build();

		Drive.DriveApi.query(driveClient, query).setResultCallback(
				new ResultCallback() {
					@Override
					public final void onResult(Result result) {
						DriveApi.MetadataBufferResult itelbackupCollectionResult = (DriveApi.MetadataBufferResult) result;
						// A failed query is handled like having no backup: a toast, then a return
						// to PrepareDialerActivity.
						if (!itelbackupCollectionResult.getStatus().isSuccess()) {
							Log.w("BackupGooGleDrive", "Problem while retrieving results");
							hideLoading();
							Toast.makeText(BackupInFirstRunActivity.this,
									R.string.no_backup_found, Toast.LENGTH_LONG)
									.show();
							Log.w("BackupGooGleDrive", "No backup found");
							finishActivity(null);
							return;
						} else {
							MetadataBuffer itelbackupsCollection = null;
							try{
								itelbackupsCollection = itelbackupCollectionResult.getMetadataBuffer();
								boolean backupFound = false;
								if (itelbackupsCollection != null) {
									// The labels and prefs are written once, from the newest
									// entry.
									Log.w("BackupGooGleDrive", "Backup Count:  " + itelbackupsCollection.getCount());
									// The query sets no order, so the newest is the one with the
									// latest modified date. It is kept, older ones are deleted
									int newest = newestBackup(itelbackupsCollection);
									for ( int i =itelbackupsCollection.getCount() -1;i>=0;i--){
										Metadata metadata = itelbackupsCollection.get(i);
										
										Log.w("BackupGooGleDrive", "Backup no:  " + i + " Date: " + itelbackupsCollection.get(i).getModifiedDate());
										if(i!=newest){
											if(metadata!=null){
												Log.w("BackupGooGleDrive", "Deleting old backup: " + metadata.getDriveId() );
												// The id is passed through encodeToString and
												// decodeFromString before getFile. The delete result
												// is not awaited, so the search goes on while the
												// deletes are still pending.
												Drive.DriveApi.getFile(driveClient, DriveId.decodeFromString(metadata.getDriveId().encodeToString())).delete(driveClient);
											}
										} else {
											// If the newest entry fails isDataValid, backupFound
											// stays false, and the older entries are still
											// deleted.
											if (metadata != null && metadata.isDataValid()) {
												String backupTitle = metadata.getTitle();
												String backupDriveIdString = metadata.getDriveId().toString();
												// Stored in milliseconds since the epoch and in
												// bytes, taken only from the newest entry.
												BackupInFirstRunActivity.this.prefs.edit().putLong("last_backup_date", metadata.getModifiedDate().getTime()).commit();
												BackupInFirstRunActivity.this.prefs.edit().putLong("last_backup_size", metadata.getFileSize()).commit();
												
												Date backUpDate = metadata.getModifiedDate();
												long backUpSize = metadata.getFileSize();
												// Formats the date as day, full English month name
												// and year, whatever the device locale.
												dateText.setText(new SimpleDateFormat("dd MMMM, yyyy", Locale.ENGLISH).format(backUpDate.getTime()));
												DecimalFormat sizeFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
												sizeFormat.applyPattern("0.00");
												// 1,048,576 bytes or more show as megabytes and 1024
												// or more as kilobytes, each with two decimals;
												// anything smaller shows as raw bytes. For example,
												// 1,572,864 bytes gives "1.50 mb", 2048 gives "2.00
												// kb" and 500 gives "500 b".
												sizeText.setText(getString(R.string.size)+ (backUpSize >= 1024 * 1024 ? sizeFormat.format(backUpSize / (1024.0 * 1024)) + " mb" : (backUpSize >= 1024 ? sizeFormat.format(backUpSize / 1024.0) + " kb" : backUpSize + " b")));
												backupFound = true;
												
												Log.w("BackupGooGleDrive", "Existing backup: " + backupTitle + " " + backupDriveIdString);
											}
										}
									}
								}
								Iterator buIterator = itelbackupsCollection.iterator();
								while (buIterator.hasNext()) {
									Metadata metadata = (Metadata) buIterator.next();
									if (metadata != null && metadata.isDataValid()) {
									}
								}
								// Not found covers both an empty collection and a newest entry
								// that fails metadata.isDataValid().
								if(backupFound){
									hideLoading();
									checkBackupHolder.setVisibility(View.GONE);
									backupFoundHolder.setVisibility(View.VISIBLE);
									scrollView.setVisibility(View.VISIBLE);
									Log.w("BackupGooGleDrive", "Backup found");	
								} else {
									hideLoading();
									Toast.makeText(BackupInFirstRunActivity.this,
											R.string.no_backup_found, Toast.LENGTH_LONG)
											.show();
									Log.w("BackupGooGleDrive", "No backup found");
									finishActivity(null);
								}
							}finally {
								// Kept in finally so the collection is released even when reading
								// metadata throws.
								if(itelbackupsCollection != null)
									itelbackupsCollection.release();
							}
						}

					}
				});
	}

	/**
	 * Runs the blocking download off the main thread. BackupResultCallback starts it in mode 3
	 * with the newest backup's DriveId. It returns "Success" or null, and onPostExecute uses that
	 * to choose between a retry and finishing.
	 */
	final class BackupDownloadTask extends AsyncTask<DriveId, Void, String> {

		@Override
		protected String doInBackground(DriveId... params) {
			Log.d("BackupGooGleDrive", "Loading file content");
			DriveId driveId = params[0];
			// A DriveId with resourceType 1 is rejected with the folder message. The exception is
			// thrown on the background thread.
			if (driveId.resourceType == 1) {
				throw new IllegalStateException(
						"This DriveId corresponds to a folder. Call asDriveFolder instead.");
			}
			
			// The blocking await() is why this step runs in doInBackground rather than on the main
			// thread.
			DriveApi.DriveContentsResult result = new bs(driveId).open(driveClient, null).await();
			
			if (!result.getStatus().isSuccess()) {
				Log.d("BackupGooGleDrive", "Loading file content failed");
				return null;
			}

			DriveContents contents = result.getDriveContents();
			// The parent directory of the database path is created if it is missing. The result of
			// mkdirs is only logged.
			File file = new File(getDatabasePath(UserSession.getDatabaseName()).getParent());
			if (file.exists() == false) {
				Log.d("BackupGooGleDrive","Directory not found creating directory: " + file.getAbsolutePath() + " " + file.mkdirs());
			}

			// Any existing database file with the same name is overwritten.
			file = new File(file, UserSession.getDatabaseName());
			Log.d("BackupGooGleDrive", file.getAbsolutePath());
			// Set on the background thread and read later, on the main thread, by
			// returnToPrepareDialer once onPostExecute has run.
			backupRestored = copyStreamToFile(contents.getInputStream(), file);
			
			contents.discard(driveClient);
			
			if(backupRestored){
				return "Success";
			}
			return null;	
		}

		/**
		 * Copies in 1024-byte chunks and closes both streams whatever happens. It returns true
		 * only when the loop reached the end of the stream without an exception. On false, a
		 * partly written file may be left, which onPostExecute then deletes.
		 */
		private boolean copyStreamToFile(InputStream input, File destFile) {
			Log.d("BackupGooGleDrive", "copying input stream");
			boolean saved = false;
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(destFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = input.read(buffer)) > 0) {
					fout.write(buffer, 0, len);
				}
				saved = true;
			} catch (Exception e) {
				Log.e("BackupGooGleDrive", "Exception : " + e);
				e.printStackTrace();
			} finally {
				try {
					if (fout != null) {
						fout.close();
					}
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return saved;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == null) {
				// The possibly partial database is removed before a retry or before giving up.
				File file = getDatabasePath(UserSession.getDatabaseName());
				if (file.exists()) {
					file.delete(); 
				}
				restoreRetries--;
				if (restoreRetries>=0){
					// A retry goes back through onClickCopyBackupToAppData, so it queries Drive
					// again rather than reusing the same DriveId.
					onClickCopyBackupToAppData(null);
				} else {
					hideLoading();
					
					Toast.makeText(BackupInFirstRunActivity.this,
							getString(R.string.restoring_backup_failed),Toast.LENGTH_SHORT).show();
					Log.d("BackupGooGleDrive", "Backup writing to App data failed");
					finishActivity(null);
					DatabaseEntryManager.onRestoreFinished(BackupInFirstRunActivity.this);
				}
				
			} else {
				hideLoading();
				Log.d("BackupGooGleDrive", "Backup writing to App data successful");
				finishActivity(null);	
				DatabaseEntryManager.onRestoreFinished(BackupInFirstRunActivity.this);
			}
		}

	}

	/**
	 * The index of the backup with the latest modified date: the Drive query sets no order.
	 */
	static int newestBackup(MetadataBuffer backups) {
		// Starts at index 0 and moves only on a strictly later date, so a tie keeps the lower
		// index. For example, dates T, T+5 and T+5 at indexes 0, 1 and 2 give 1. An empty buffer
		// also gives 0.
		int newest = 0;
		for (int n = 1; n < backups.getCount(); n++) {
			if (backups.get(n).getModifiedDate().after(backups.get(newest).getModifiedDate())) {
				newest = n;
			}
		}
		return newest;
	}

	/**
	 * Reads one byte at a time until read() returns -1, and returns all the bytes read. The stream
	 * is not closed here.
	 */
	public static byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int nextByte = inputStream.read();
		while (nextByte != -1) {
			output.write(nextByte);
			nextByte = inputStream.read();
		}
		return output.toByteArray();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 2:
			// Only request code 2 with RESULT_OK is handled: the returned file's resourceId is
			// appended to a Drive open address and shown through ACTION_VIEW.
			if (resultCode == RESULT_OK) {
				driveId = data
						.getParcelableExtra("response_drive_id");
				Log.e("file id", "" + driveId.resourceId);
				String url = "https://drive.google.com/open?id=" + driveId.resourceId;
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(url));
				startActivity(viewIntent);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	/**
	 * One shared callback serves every newDriveContents call in this class and holds this activity
	 * for the mode and client it reads.
	 */
	final ResultCallback<DriveApi.DriveContentsResult> resultCallback = new BackupResultCallback(this);
	
	
	private void showLoading() {

		loadingIcon.setVisibility(View.VISIBLE);

	}

	/**
	 * Package-visible so BackupResultCallback can stop the spinner.
	 */
	final void hideLoading() {

		loadingIcon.setVisibility(View.GONE);

	}
	
	@Override
	public void onBackPressed() {
		Log.d("BackupGooGleDrive", "backpressed called");
		// returnToPrepareDialer already calls finish() before super.onBackPressed runs.
		returnToPrepareDialer();

		super.onBackPressed();
	}

	private void returnToPrepareDialer() {
		Intent intent=new Intent(this,PrepareDialerActivity.class);
		// CLEAR_TOP reuses a PrepareDialerActivity already in the task and clears the activities
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("KEY_IS_BACK_UP_RESTORED", backupRestored);
		startActivity(intent);
		finish();
	}
	
}
