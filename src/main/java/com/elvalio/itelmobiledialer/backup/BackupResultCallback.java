/*
 * Handles the result of every newDriveContents request from BackupInFirstRunActivity, choosing its
 * work from the activity's mode field. Mode 1 asks Drive to sync and then runs searchForBackup.
 * Mode 3 queries for the backup and starts a BackupDownloadTask for the newest match, sharing
 * restoreRetries with that task when something fails. Mode 2 copies the local database into the
 * new contents on a worker thread and uploads it, first deleting the file whose id is stored under
 * google_drive_backup_id. Each branch reads driveClient, prefs and the retry count directly from
 * the activity it holds.
 */
package com.elvalio.itelmobiledialer.backup;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.internal.dv;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DatabaseEntryManager;
import com.elvalio.itelmobiledialer.storage.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

final class BackupResultCallback implements ResultCallback {
	/**
	 * The activity whose mode, client, prefs and retry counter every branch reads and changes.
	 */
	BackupInFirstRunActivity activity;
	
	BackupResultCallback(BackupInFirstRunActivity activity){
		this.activity = activity;
		
		
	}

	@Override
	public void onResult(Result result) {
		DriveApi.DriveContentsResult itelBackupResult = (DriveApi.DriveContentsResult) result;
		// When the contents request fails, no mode runs. The spinner and the screen stay as they
		// are.
		if (!itelBackupResult.getStatus().isSuccess()) {
			return;
		}
		
		if(activity.mode==1){
			// The sync status is only logged. searchForBackup runs in both cases.
			Drive.DriveApi.requestSync(activity.driveClient).setResultCallback(new ResultCallback() {
				
				@Override
				public void onResult(Result result) {
					Status status = (Status) result;
					if(!status.isSuccess()){
						Log.w("BackupGooGleDrive","Syncing failed");
						activity.searchForBackup();
					} else {
						Log.w("BackupGooGleDrive","Sync Completed Successfully");
						activity.searchForBackup();
					}
					
				}
			});
			
		}	
		else if(activity.mode==3){
			String backUpFilename = UserSession.getDatabaseName();
			Log.w("BackupGooGleDrive", "Copying backup :" + backUpFilename);
			// This is the same query searchForBackup builds, so both see the same set of matches.
			Query query = new Query.Builder()
					.addFilter(Filters.and(
							Filters.eq(
									SearchableField.MIME_TYPE,
									"application/x-sqlite3"),
							Filters.eq(
									SearchableField.TITLE,
									backUpFilename))).build();
					Drive.DriveApi.query(activity.driveClient, query).setResultCallback(
					new ResultCallback() {
				@Override
					public void onResult(Result result) {
					DriveApi.MetadataBufferResult itelbackupCollectionResult = (DriveApi.MetadataBufferResult) result;
								// A failed query counts as one failed attempt, exactly like a
								// failed download in BackupDownloadTask.onPostExecute.
								if (!itelbackupCollectionResult.getStatus().isSuccess()) {
							Log.w("BackupGooGleDrive", "Problem while retrieving results");
							File file = activity.getDatabasePath(UserSession.getDatabaseName());
							if (file.exists()) {
								file.delete();
							}
							activity.restoreRetries--;
							if (activity.restoreRetries>=0){
								activity.onClickCopyBackupToAppData(null);
							} else {
								activity.hideLoading();
								Toast.makeText(activity,
										activity.getString(R.string.restoring_backup_failed),Toast.LENGTH_SHORT).show();
								Log.d("BackupGooGleDrive", "Backup writing to App data failed");
								activity.finishActivity(null);
								DatabaseEntryManager.onRestoreFinished(activity);
								
							}
									return;
								} else {
									MetadataBuffer itelbackupsCollection = null;
										try{
									itelbackupsCollection = itelbackupCollectionResult.getMetadataBuffer();
									if (itelbackupsCollection != null) {
										// Only the newest entry, the one searchForBackup keeps,
										// is downloaded. The query sets no order.
										int newest = BackupInFirstRunActivity.newestBackup(itelbackupsCollection);
										for ( int i =itelbackupsCollection.getCount() -1;i>=0;i--){
									// Only the newest entry is handled. If its metadata is not
									// valid, no download task starts.
									if(i==newest){
												Metadata metadata = itelbackupsCollection.get(i);
												if (metadata != null && metadata.isDataValid()) {
											String backupTitle = metadata.getTitle();
											String backupDriveIdString = metadata.getDriveId().toString();
											metadata.get(dv.b);
											Log.w("BackupGooGleDrive", "File retrieving: " + backupTitle + " " + backupDriveIdString);	
											// From Honeycomb on, the task runs on the thread pool
											// executor instead of the default serial one. Older
											// versions use plain execute.
											if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
												activity.new BackupDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metadata.getDriveId());
											} else {
												activity.new BackupDownloadTask().execute(metadata.getDriveId());
											}
											
										}
									}
									}
									}
										}finally {
											if(itelbackupsCollection != null)
												itelbackupsCollection.release();
										}
								}
				}
			});
						
		}
		else if(activity.mode==2){
		  final DriveContents contents = itelBackupResult.getDriveContents();
			
			// A plain thread keeps reading the file and writing the contents off the main thread.
			// The Drive calls after it finish through callbacks.
			new Thread() {
				@Override
				public void run() {
					// Reads the whole local database into memory. If the file is missing or
					// cannot be read, nothing is uploaded and the Drive backup stays.
					String pathName = activity.getDatabasePath(UserSession.getDatabaseName()).getPath();
					File file = new File(pathName);
					boolean copied = false;
					if (file.exists()) {
						try {
							FileInputStream inputStream = new FileInputStream(file);
							// The whole database is held in memory as one byte array before it is
							// written to the Drive contents.
							contents.getOutputStream().write(BackupInFirstRunActivity.readStream(inputStream));
							copied = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (!copied) {
						Log.w("BackupGooGleDrive", "updating backup failed");
						return;
					}
					

					
					// When an id is stored, the old Drive file is removed first and the new one is
					// created only if that succeeds. A failed removal means no upload, and the
					// id is cleared so that the next upload creates the file directly.
					String driveBackupId = activity.prefs.getString("google_drive_backup_id", "");
					if(!TextUtils.isEmpty(driveBackupId)){
						Log.d("BackupGooGleDrive","Deleting existing backup from google drive with devceid: " + driveBackupId);
					// The stored id is the encodeToString form saved after an earlier successful
					// upload.
					Drive.DriveApi.getFile(activity.driveClient, DriveId.decodeFromString(driveBackupId)).delete(activity.driveClient).setResultCallback(new ResultCallback() {
						
						@Override
						public void onResult(Result arg0) {
							Status status = (Status) arg0;
							if (!status.isSuccess()) {
								
								Log.e("BackupGooGleDrive","Failed to delete existing db");
								// Clearing the id means the next upload takes the branch with no
								// delete.
								activity.prefs.edit().remove("google_drive_backup_id").commit();
								Log.w("BackupGooGleDrive", "updating backup failed");
								return;
							} else {
								String backUpFilename = UserSession.getDatabaseName();
								// Uses the same title and MIME type that searchForBackup queries
								// for, so the next search finds this file. The file is also
								// starred.
								MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
								 .setTitle(backUpFilename)
								  .setMimeType("application/x-sqlite3") // Set MIME Type of file
								  .setStarred(true)
					        .build();
					       Drive.DriveApi.getRootFolder(activity.driveClient).createFile(activity.driveClient,changeSet,contents).setResultCallback(new ResultCallback() {
					      		@Override
								public void onResult(Result arg0) {
									DriveFolder.DriveFileResult fileResult = (DriveFolder.DriveFileResult) arg0;
									if (!fileResult.getStatus().isSuccess()) {
										Log.d("BackupGooGleDrive","Database backup in google drive failed ");
										Log.w("BackupGooGleDrive", "updating backup failed");
					                return;
					            }else {
									Toast.makeText(activity.getApplicationContext(), "file created: "
											+ fileResult.getDriveFile().getDriveId(), Toast.LENGTH_LONG).show();
									Log.d("BackupGooGleDrive","Database backup in google drive successful  DriveId: " +  fileResult.getDriveFile().getDriveId());
									// The new file's id is stored so that the next upload deletes
									// this file before it creates another.
									activity.prefs.edit().putString("google_drive_backup_id",fileResult.getDriveFile().getDriveId()
											.encodeToString()).commit();
					            	Log.w("BackupGooGleDrive", "updating backup successful");
					            }
					  			}
					   		});		
							}
						}
					});
					} else {
						// With no stored id, the file is created straight away. The rest matches
						// the path taken after a successful delete.
						String backUpFilename = UserSession.getDatabaseName();
						MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
						 .setTitle(backUpFilename)
						  .setMimeType("application/x-sqlite3") // Set MIME Type of file
						  .setStarred(true)
			        .build();
			       Drive.DriveApi.getRootFolder(activity.driveClient).createFile(activity.driveClient,changeSet,contents).setResultCallback(new ResultCallback() {
			      		@Override
						public void onResult(Result arg0) {
							DriveFolder.DriveFileResult fileResult = (DriveFolder.DriveFileResult) arg0;
							if (!fileResult.getStatus().isSuccess()) {
								Log.d("BackupGooGleDrive","Database backup in google drive failed ");
								Log.w("BackupGooGleDrive", "updating backup failed");
			                return;
			            }else {
							Toast.makeText(activity.getApplicationContext(), "file created: "
									+ fileResult.getDriveFile().getDriveId(), Toast.LENGTH_LONG).show();
							Log.d("BackupGooGleDrive","Database backup in google drive successful  DriveId: " +  fileResult.getDriveFile().getDriveId());
							// Stores the new file's encoded id, so the next upload in mode 2
							// deletes this file before it creates another.
							activity.prefs.edit().putString("google_drive_backup_id",fileResult.getDriveFile().getDriveId()
									.encodeToString()).commit();
			            	Log.w("BackupGooGleDrive", "updating backup successful");
			            }
		  			}
		   		});		
					}
					
				
				}
			}.start();
		}
		
		
	}

}
