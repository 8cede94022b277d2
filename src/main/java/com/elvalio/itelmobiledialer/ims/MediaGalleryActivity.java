/*
 * Shows the images and videos under one directory in a two-column grid and hands the chosen files
 * to MediaSendConfirmationActivity. onResume checks gallery permissions and either shows the
 * permission prompt or starts a CursorLoader whose MediaStore rows feed GalleryAdapter through
 * onLoadFinished and swapCursor. The activity starts in single-select mode, where tapping a
 * thumbnail opens the confirmation screen for that one file. When that screen returns result code
 * 10, the activity switches to multi-select: it rebuilds captionMap, records the cursor rows of
 * the returned paths in selectedPositions, and the send button then collects every flagged row
 * with its caption.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	
	/**
	 * Paths returned by the confirmation screen in onActivityResult; they are the keys put into
	 * captionMap.
	 */
	String selectedFilePaths[];
	
	/**
	 * Maps a file path to the caption returned for it by the confirmation screen; the send button
	 * reads it and uses an empty caption for paths with no entry.
	 */
	HashMap<String, String> captionMap;
	
	GalleryAdapter adapter;
	ImageView homeUpButton;
	TextView titleView;
	Button sendButton;
	
	String directory;
	String username;

	private RelativeLayout mainContent;
	private RelativeLayout askPermissionView;

    /**
     * Cursor rows matched in onActivityResult, held until swapCursor copies them into
     * selectedItems and clears the list, so they are applied once.
     */
    private ArrayList<Integer> selectedPositions=new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_gallery);
		
		Intent intent = getIntent();
		// The launching intent must carry extras with username and directory; directory becomes
		// the path prefix of the MediaStore query in onCreateLoader.
		username = intent.getExtras().getString("username");
		directory = intent.getExtras().getString("directory");
		Log.d("GalleryActivity", "Directory: "+directory);
		homeUpButton = (ImageView) findViewById(R.id.ivHomeUp);
		homeUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.send_to)+" "+username);
		
		sendButton = (Button) findViewById(R.id.buttonSend);
		// Hidden while in single-select mode; onActivityResult shows it once the user comes back
		// to pick several files.
		sendButton.setVisibility(View.GONE);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<String> selectedFileList = new ArrayList<String>();
				ArrayList<String> selectedCaptionList = new ArrayList<String>();
				// Index i is both the flag index and the cursor row, because swapCursor sizes
				// selectedItems from the cursor count; the loop stops as soon as the cursor is
				// null or closed.
				for (int i=0; i < adapter.selectedItems.length; i++) {
					if(adapter.cursor == null || adapter.cursor.isClosed()){
						break;
					}
	                if (adapter.selectedItems[i]) {
	                    if(adapter.cursor.moveToPosition(i)){
	                    	String filePath = adapter.cursor.getString(adapter.cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
	                    	selectedFileList.add(filePath);
	                    	// Captions stay parallel to the file list by index, so two selected
	                    	// files with one caption give ["caption", ""].
	                    	if(captionMap.containsKey(filePath)){
	                    		selectedCaptionList.add(captionMap.get(filePath));
	                    	}else{
	                    		selectedCaptionList.add("");
	                    	}
	                    }
	                }
	            }
				// Nothing is launched when no flag is set.
				if(selectedFileList.size()!=0){
					Intent intent = new Intent(MediaGalleryActivity.this, MediaSendConfirmationActivity.class);
					// Copies every extra the gallery was started with, then sets username and the
					// array extras; request code 10 routes the result back to onActivityResult.
					intent.putExtras(getIntent());
					intent.putExtra("filepathArray", selectedFileList.toArray(new String[0]));
					intent.putExtra("captionArray", selectedCaptionList.toArray(new String[0]));
					intent.putExtra("username", username);
					intent.putExtra("isMultipleImageEnabled", true);
					intent.putExtra("isMultipleImages", true);
					startActivityForResult(intent, 10);
				}
			}
		});
		
		
		if(getSupportActionBar()!=null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.send_to)+" "+username);
		}
		
		captionMap= new HashMap<String, String>();
		
		
		recyclerView = (RecyclerView) findViewById(R.id.gallery_recycler_view);
		
		// Two columns stacked vertically, matching the width/2 cell size below.
		layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		
		ScreenUtils.getScreenHeight(this);
        int width = ScreenUtils.getScreenWidth(this);
		// Half the screen width is used for both sides, to match the two columns, so cells are
		// square; a 1080 px wide screen gives 540 x 540 cells.
		adapter = new GalleryAdapter(width/2, width/2);
		mainContent = (RelativeLayout) findViewById(R.id.main_content);
		askPermissionView = (RelativeLayout) findViewById(R.id.ask_permission_view);
		Button acceptButton = (Button) findViewById(R.id.accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runtime permissions exist only from API 23; the answer arrives in
				// onRequestPermissionsResult with request code 2.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] ungrantedPermissions = PermissionHelper.getMissingGalleryPermissions(MediaGalleryActivity.this);
					if(ungrantedPermissions.length > 0){
						Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
						requestPermissions(PermissionHelper.getMissingGalleryPermissions(MediaGalleryActivity.this), 2);
					}
				}
			}
		});
		recyclerView.setAdapter(adapter);
		// Assigned here because onLoadFinished uses it, and the loader is only started from
		// onResume or a permission grant, both after onCreate.
		noImageView = (TextView) findViewById(R.id.textViewNoImage);
	}
	
	/**
	 * Binds one cursor row to each cell and keeps one selection flag per row, indexed by adapter
	 * position.
	 */
	public final class GalleryAdapter extends RecyclerView.Adapter{
		private Cursor cursor;
		private int itemWidth;
		private int itemHeight;
		/**
		 * Holds a single false flag until swapCursor resizes it to the cursor's row count.
		 */
		boolean[] selectedItems = new boolean[1];
	    
		/**
		 * One grid cell; the thumbnail toggles its row's flag and, in single-select mode, opens
		 * the confirmation screen for filePath.
		 */
		public final class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
			public ImageView thumbnail;
			public ImageView sendIcon;
			public View background;
			public ImageView videoOverlay;
			public TextView infoText;
			/**
			 * Set by onBindViewHolder each time the holder is bound, so it always names the row
			 * currently shown.
			 */
			public String filePath;
			
			public GalleryViewHolder(View itemView) {
				super(itemView);
				
				thumbnail = (ImageView)itemView.findViewById(R.id.imageViewItem);
				sendIcon = (ImageView)itemView.findViewById(R.id.imageButtonImageSend);
				background = itemView.findViewById(R.id.imageItemBackground);
				videoOverlay = (ImageView)itemView.findViewById(R.id.video_icon_overlay);
				infoText = (TextView)itemView.findViewById(R.id.tv_info);
				
				// The selection background gets the same fixed size as the cell so its highlight
				// covers the whole thumbnail.
				ViewGroup.LayoutParams layout = background.getLayoutParams();
				layout.height = itemHeight;
				layout.width = itemWidth;
				background.setLayoutParams(layout);
				// The send icon shares this listener, but only the thumbnail id is handled; any
				// other id falls to the default branch.
				sendIcon.setOnClickListener(this);
				
				// Fixes the thumbnail to the cell size so Glide's centerCrop fills an exact
				// square.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
				thumbnail.setLayoutParams(layoutParams);
				thumbnail.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.imageViewItem:		
					// Toggles the flag in both modes; in single-select mode the toggled flag is
					// also left set when the confirmation screen opens.
					selectedItems[getAdapterPosition()] = !selectedItems[getAdapterPosition()];
					Log.d("Mkhan", "Selected item position "+getAdapterPosition());
					if(singleSelectMode){
						Intent intent = new Intent(MediaGalleryActivity.this, MediaSendConfirmationActivity.class);
						intent.putExtras(getIntent());
						intent.putExtra("filepath", filePath);
						intent.putExtra("username", username);
						intent.putExtra("isMultipleImageEnabled", true);
						intent.putExtra("isMultipleImages", false);
						startActivityForResult(intent, 10);
					}
					// Rebinds every cell so the highlight and send icon follow the new flag.
					notifyDataSetChanged();
					Log.d("MediaGalleryActivity", "Item clicked");
					break;
				default:
					break;
				}
			}
			
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
			// Moves the shared cursor to this row before any column is read.
			cursor.moveToPosition(position);
			try{
				galleryViewHolder.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				
				int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
				// Only rows whose MediaStore type is video show the play overlay; images and any
				// other type hide it.
				if(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
					galleryViewHolder.videoOverlay.setVisibility(View.VISIBLE);
				}else{
					galleryViewHolder.videoOverlay.setVisibility(View.GONE);
				}
				// Glide loads straight from the file path and shows the error drawable when the
				// file cannot be decoded.
				com.bumptech.glide.Glide.with(MediaGalleryActivity.this)
				.load(galleryViewHolder.filePath)
				.centerCrop()
				.crossFade()
				.error(R.drawable.invalid_image_file)
				.into(galleryViewHolder.thumbnail);

				// Highlight and send icon are shown only for flagged rows, and hidden otherwise so
				// recycled cells do not keep an old state.
				if (selectedItems[position]) {
					Log.d("Mkhan", "Selected item position in onBindViewHolder "+position);
					galleryViewHolder.sendIcon.setVisibility(View.VISIBLE);
					galleryViewHolder.background.setVisibility(View.VISIBLE);
				} else {
					galleryViewHolder.sendIcon.setVisibility(View.GONE);
					galleryViewHolder.background.setVisibility(View.GONE);
				}
			   }catch(Exception e){
				   // Any failure while binding is logged and the cell keeps whatever views it
				   // already had.
				   Log.e("Mkhan", "Exception with glide "+e.getMessage());
			   }
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_gallery_item, parent, false);
			return new GalleryViewHolder(view);
		}
		
		public GalleryAdapter(int itemWidth, int itemHeight){
			this.itemWidth = itemWidth;
			this.itemHeight = itemHeight;
		}

		@Override
		public int getItemCount() {
			// Reports zero rows before the first cursor arrives and after the loader resets.
			return cursor!=null?cursor.getCount():0;
		}
		
		/**
		 * Takes the loader's cursor, resets all flags to false with one per row, and then re-flags
		 * the rows saved in selectedPositions; with a null cursor the old flag array is kept. For
		 * saved positions [0, 3], flags 0 and 3 become true and the list is emptied.
		 */
		public final void swapCursor(Cursor cursor){
			this.cursor = cursor;
			if(cursor!=null)
				selectedItems = new boolean[cursor.getCount()];
			notifyDataSetChanged();

			// From single to multi selection mode via multi selection confirm activity, so selected positions need to be restored
			if(selectedPositions == null || selectedPositions.size() == 0)
				return;

			for (int i=0; i<selectedPositions.size(); i++) {
				selectedItems[selectedPositions.get(i)]=true;
			}
			selectedPositions.clear();
		}
	}

	
	/**
	 * True until the confirmation screen returns result code 10; while true a tap sends one file
	 * straight away.
	 */
	boolean singleSelectMode=true;
	
	private TextView noImageView;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the external files table so images and videos come from one cursor.
		Uri media = MediaStore.Files.getContentUri("external");
		String[] projection = {
		        MediaStore.Files.FileColumns._ID,
		        MediaStore.Files.FileColumns.DATA,
		        MediaStore.Files.FileColumns.PARENT,
		        MediaStore.Files.FileColumns.DATE_ADDED,
		        MediaStore.Files.FileColumns.MEDIA_TYPE,
		        MediaStore.Files.FileColumns.MIME_TYPE,
		        MediaStore.Files.FileColumns.TITLE,
		        MediaStore.Files.FileColumns.SIZE
		    };

		// images and videos with a non-zero size inside the given directory
		String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE
		        + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" + " AND " + "(" + MediaStore.Files.FileColumns.SIZE + " > "+0+" "
		        + ")"
		        + " AND " + "(" + MediaStore.Files.FileColumns.DATA + " Like ?" + ")";
		// LIKE with a trailing % matches any stored path starting with directory, so
		// "/sdcard/DCIM" matches "/sdcard/DCIM/Camera/a.jpg" in subfolders as well.
		String[] selectionArgs = {directory + "%"};

	    // order results by date added
	    String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

	    // Get the newest media first, using a CursorLoader
	    return new CursorLoader(this, media, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The grid is made visible only when rows exist; with zero rows the layout's own
		// visibility of both views stays as it is.
		Log.d("Mkhan", "Cursor size for gallery "+cursor.getCount());
		if(cursor.getCount()>0){
			Log.d("Mkhan", "Set recycle view as visible");
			recyclerView.setVisibility(View.VISIBLE);
			noImageView.setVisibility(View.GONE);
		}
		adapter.swapCursor(cursor);

	}

	/**
	 * When the loader discards its data the adapter drops the cursor, so getItemCount falls to
	 * zero.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MediaGalleryActivity", "Request code: "+requestCode+" Result code: "+resultCode);
		// Both launch sites, the thumbnail tap and the send button, use request code 10.
		if(requestCode==10){
			if(resultCode == RESULT_OK){
				//Message successfully send, close multiSelection activity too
				setResult(RESULT_OK);				
				// On a successful send the result is passed on to whoever opened the gallery, and
				// the gallery closes too.
				finish();
			}else if(resultCode == 10){
				//Go back to multi selection
				singleSelectMode=false;
				// Result code 10 means the user wants to go back and pick more files, so the send
				// button appears and taps stop sending at once.
				sendButton.setVisibility(View.VISIBLE);
				// The two arrays are parallel, with captions[i] belonging to paths[i]; data must
				// be present for this branch.
				selectedFilePaths = data.getStringArrayExtra("media_file_paths");
				String[] selectedCaptions = data.getStringArrayExtra("media_file_captions");
				captionMap.clear();
				for (int i=0; i < selectedFilePaths.length; i++) {
					Log.d("MediaGalleryActivity", "Selected file: "+i+" "+selectedFilePaths[i]+"captions: "+selectedCaptions[i]);
					captionMap.put(selectedFilePaths[i], selectedCaptions[i]);
					// Scans the whole cursor for each returned path with a case-insensitive
					// compare and records the first matching row; a path that matches row 4 adds 4
					// to selectedPositions.
					if(adapter.cursor.moveToFirst()){
						int j=0;
						do {
							String filePath = adapter.cursor.getString(adapter.cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
							Log.d("MediaGalleryActivity", "Checked file: "+j+" "+filePath);
							if(filePath.equalsIgnoreCase(selectedFilePaths[i])){
								selectedPositions.add(j);
								Log.d("MediaGalleryActivity", "selected array  "+j+" made true");
								break;
							}
							j++;
						}while(adapter.cursor.moveToNext());
					}
				}
				// Only redraws; the saved rows become flags when swapCursor next receives a
				// cursor, such as the one delivered when onResume calls initLoader again.
				adapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Permissions are rechecked on every resume, so a grant made in system settings takes
		// effect on return.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] ungrantedPermissions = PermissionHelper.getMissingGalleryPermissions(this);
			if(ungrantedPermissions.length > 0){
				mainContent.setVisibility(View.GONE);
				askPermissionView.setVisibility(View.VISIBLE);
			}else{
				mainContent.setVisibility(View.VISIBLE);
				askPermissionView.setVisibility(View.GONE);
				// Prepare gallery
				getSupportLoaderManager().initLoader(0, null, MediaGalleryActivity.this);
			}
		}else{
			mainContent.setVisibility(View.VISIBLE);
			askPermissionView.setVisibility(View.GONE);
			// Prepare gallery
			getSupportLoaderManager().initLoader(0, null, MediaGalleryActivity.this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 comes from the accept button's request.
		if (requestCode == 2) {
			Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
			if (PermissionHelper.allPermissionsGranted(grantResults)) {
				// All permissions are granted
				Log.i("StartupPermissions", "All required permissions have been granted, starting " +
						"DialerService.");

				mainContent.setVisibility(View.VISIBLE);
				askPermissionView.setVisibility(View.GONE);
				// Prepare gallery
				getSupportLoaderManager().initLoader(0, null, MediaGalleryActivity.this);
			} else {
				// Permissions were denied, point the user to the application settings
				Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
				mainContent.setVisibility(View.GONE);
				askPermissionView.setVisibility(View.VISIBLE);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						// The dialog cannot be dismissed by tapping outside it, so the user must
						// pick Cancel or App settings.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder
								(MediaGalleryActivity.this);
						alertDialogBuilder.setMessage("You did not grant required permissions. You can grant them from application settings.");
						alertDialogBuilder.setNegativeButton("Cancel", null);
						alertDialogBuilder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent();
								i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The package: URI opens the details page of this app.
								i.setData(Uri.parse("package:" + MediaGalleryActivity.this.getPackageName()));
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								// onActivityResult acts only on code 10, so after returning from
								// settings it is onResume that rechecks the permissions.
								MediaGalleryActivity.this.startActivityForResult(i, 3);
							}
						});
						alertDialogBuilder.setCancelable(false);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
					catch(Exception exp){
						exp.printStackTrace();
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal= true;
		switch (item.getItemId()) {
		// The action bar home arrow behaves like the back key.
		case android.R.id.home:
	        onBackPressed();
			break;
		default:
			returnVal= super.onOptionsItemSelected(item);
		}
		return returnVal;
		
	}
}
