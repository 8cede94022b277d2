/*
 * Shows the device's image and video folders as a two-column grid of square tiles, each with the
 * newest file in that folder and the folder's name. onResume checks gallery permissions on API 23
 * and up and either shows the permission view or starts a cursor loader. onCreateLoader queries
 * MediaStore for non-empty images and videos, newest first. onLoadFinished walks the cursor to
 * collect each distinct parent directory with its first file, then hands the cursor to the
 * adapter, which builds its tiles from those two collections. Tapping a tile opens
 * MediaGalleryActivity for that directory, and a RESULT_OK from it finishes this screen too.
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
import android.support.v7.widget.Toolbar;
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

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object that must be cast to the
 * Cursor built in onCreateLoader.
 */
public class MediaDirectoryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private GalleryAdapter galleryAdapter;
    private TextView noImageText;
    String userName;
    private RelativeLayout mainContentView;
    private RelativeLayout permissionView;

    /**
     * Distinct parent directories in first-seen order; since rows arrive newest first, folders are
     * ordered by their most recently added file.
     */
    ArrayList<String> directoryPaths = new ArrayList<String>();
    /**
     * Maps each directory to the first file seen in it, which is the newest one given the
     * DATE_ADDED DESC sort; used as the tile thumbnail.
     */
    HashMap<String, String> firstFileByDirectory = new HashMap<> ();

    @Override
    public void onLoadFinished (Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        Log.d ("Jdoe", "Cursor size for gallery " + cursor.getCount ());
        // A new cursor lists the folders anew.
        directoryPaths.clear ();
        firstFileByDirectory.clear ();
        // With an empty cursor the visibility of the grid and the no-image text is not changed
        // here, and both collections stay empty, so the adapter shows no tiles.
        if (cursor.getCount () > 0) {
            Log.d ("Jdoe", "Set recycle view as visible");
            recyclerView.setVisibility (View.VISIBLE);
            noImageText.setVisibility (View.GONE);
        }
        if (cursor.getCount () > 0) {
            cursor.moveToFirst ();
            do {
                String filePath = cursor.getString (cursor.getColumnIndex (MediaStore.Files.FileColumns.DATA));
                // Cuts the path at its last slash to get the containing folder, e.g.
                // "/storage/emulated/0/DCIM/Camera/a.jpg" gives "/storage/emulated/0/DCIM/Camera".
                String instantParent = filePath.substring (0, filePath.lastIndexOf ('/'));
                // Only the first file per directory is kept, so later, older files in a known
                // folder change nothing.
                if (!firstFileByDirectory.containsKey (instantParent)) {
                    firstFileByDirectory.put (instantParent, filePath);
                    directoryPaths.add (instantParent);
                }

                Log.d ("GalleryFragment", cursor.getString (cursor.getColumnIndex (MediaStore.Files.FileColumns.PARENT)) + " " + instantParent + " " + cursor.getInt (cursor.getColumnIndex (MediaStore.Files.FileColumns._ID)) + " ");
            }
            while (cursor.moveToNext ());
        }
        // Called after both collections are rebuilt, so the notifyDataSetChanged inside swapCursor
        // sees the new directory count.
        galleryAdapter.swapCursor (cursor);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_image_gallery);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a "username" extra; it is used in the toolbar title and
        // passed on to MediaGalleryActivity.
        userName = bundle.getString("username");

        recyclerView = (RecyclerView) findViewById(R.id.gallery_recycler_view);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Half the screen width is used for both tile width and height, giving square tiles that
        // fill two columns, e.g. a 1080 px wide screen gives 540 by 540 tiles.
        int tileSize = ScreenUtils.getScreenWidth(this) / 2;
        ScreenUtils.getScreenHeight(this);
        galleryAdapter = new GalleryAdapter(tileSize, tileSize);

        mainContentView = (RelativeLayout) findViewById(R.id.main_content);
        permissionView = (RelativeLayout) findViewById(R.id.ask_permission_view);

        Button acceptButton = (Button) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Requests only the permissions still missing, with request code 2, which
                    // onRequestPermissionsResult matches.
                    if (PermissionHelper.getMissingGalleryPermissions(MediaDirectoryActivity.this).length > 0) {
                        Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                        requestPermissions(PermissionHelper.getMissingGalleryPermissions(MediaDirectoryActivity.this), 2);
                    }
                }
            }
        });
        recyclerView.setAdapter(galleryAdapter);
        noImageText = (TextView) findViewById(R.id.textViewNoImage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        // Queries the Files table of the external volume, which holds images and videos in one
        // table, so a single cursor covers both media types.
        Uri queryUri = MediaStore.Files.getContentUri ("external");
        // Allow to view directory path of photos and videos.
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE
        };
        // Images and videos only.
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" +
                " AND " + "(" + MediaStore.Files.FileColumns.SIZE + " > 0 )";
        // Newest first; onLoadFinished relies on this order to pick each folder's newest file as
        // its thumbnail.
        return new CursorLoader (this, queryUri, projection, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoaderReset (Loader loader) {
        // Drops the adapter's cursor reference when the loader's data is no longer valid.
        galleryAdapter.swapCursor (null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set up on each resume, and the title joins the send_to string with the
        // user name, e.g. "Send to" plus "alex".
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.send_to) + " " + userName);
        }

        // Below API 23 permissions are granted at install time, so the loader starts without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionHelper.getMissingGalleryPermissions(this).length > 0) {
                mainContentView.setVisibility(View.GONE);
                permissionView.setVisibility(View.VISIBLE);
            }
            else {
                mainContentView.setVisibility(View.VISIBLE);
                permissionView.setVisibility(View.GONE);

                // initLoader with id 0 reuses an existing loader, so returning to this screen does
                // not build a new query; a loader that already has data delivers it to
                // onLoadFinished again.
                getSupportLoaderManager().initLoader(0, null, this);
            }
        }
        else {
            mainContentView.setVisibility(View.VISIBLE);
            permissionView.setVisibility(View.GONE);

            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Item count and tile content come from directoryPaths and firstFileByDirectory, not from
     * cursor rows.
     */
    public final class GalleryAdapter extends RecyclerView.Adapter {

        /**
         * Sized to the cursor's row count on each swap, while positions index directories, so it
         * always has at least as many slots as tiles.
         */
        boolean selectedItems[] = new boolean[1];
        private int itemWidth;
        private int itemHeight;
        private Cursor cursor;

        public GalleryAdapter (int width, int height) {
            this.itemWidth = width;
            this.itemHeight = height;
        }

        @Override
        public final int getItemCount() {
            return directoryPaths.size ();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            // inflate a layout from xml and return the holder
            View view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.image_gallery_item, parent, false);
            return new ImageViewHolder (view);
        }

        @Override
        public final void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            cursor.moveToPosition (position);
            try {
                viewHolder.videoIcon.setVisibility(View.GONE);
                // Glide loads the folder's first file into the tile, center-cropped with a
                // cross-fade, and shows invalid_image_file if it cannot be decoded.
                com.bumptech.glide.Glide
                        .with(MediaDirectoryActivity.this)
                        .load(firstFileByDirectory.get (directoryPaths.get (position)))
                        .centerCrop()
                        .crossFade()
                        .error(R.drawable.invalid_image_file)
                        .into(viewHolder.image);

                // Shows only the last path segment, e.g. "/storage/emulated/0/DCIM/Camera" gives
                // "Camera".
                viewHolder.infoText.setText (directoryPaths.get (position).substring (directoryPaths.get (position).lastIndexOf ('/') + 1));
                viewHolder.infoText.setVisibility (View.VISIBLE);
                viewHolder.sendButton.setVisibility(View.GONE);
                viewHolder.background.setVisibility(View.GONE);
            }catch (Exception e){
                Log.e ("Jdoe", "Exception with glide " + e.getMessage ());
            }
        }

        public final void swapCursor (Cursor cursor) {
            this.cursor = cursor;
            if (cursor != null) {
                // A new non-null cursor replaces the selection array, clearing every selection; a
                // null cursor keeps the old array.
                selectedItems = new boolean[cursor.getCount ()];
            }
            notifyDataSetChanged ();
        }

        public final class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public View       background;
            public ImageView  image;
            public ImageView  sendButton;
            public TextView   infoText;
            public ImageView  videoIcon;

            /**
             * Sizes both the background and the image to the tile size passed to the adapter, and
             * sends clicks on the image and the send button to onClick.
             */
            public ImageViewHolder (View view) {
                super (view);

                image = (ImageView) view.findViewById (R.id.imageViewItem);
                sendButton = (ImageView) view.findViewById (R.id.imageButtonImageSend);
                background = view.findViewById (R.id.imageItemBackground);
                videoIcon = (ImageView) view.findViewById (R.id.video_icon_overlay);
                infoText = (TextView) view.findViewById (R.id.tv_info);
                ViewGroup.LayoutParams layout = background.getLayoutParams ();
                layout.height = itemHeight;
                layout.width = itemWidth;
                background.setLayoutParams (layout);
                sendButton.setOnClickListener (this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (itemWidth, itemHeight);
                image.setLayoutParams (layoutParams);
                image.setOnClickListener (this);
            }

            @Override
            public final void onClick (View v) {
                // Only clicks on the image are handled; a send button click reaches the empty
                // default branch.
                switch (v.getId ()) {
                    case R.id.imageViewItem:
                        // Flips the selection flag for this tile before opening the folder.
                        if (selectedItems[getAdapterPosition ()]) {
                            selectedItems[getAdapterPosition ()] = false;
                        } else {
                            selectedItems[getAdapterPosition ()] = true;
                        }
                        Intent intent = new Intent(MediaDirectoryActivity.this, MediaGalleryActivity.class);
                        // Copies every extra of this activity's intent, then adds the chosen
                        // directory and the user name.
                        intent.putExtras (getIntent ());
                        Log.d("Jdoe", "Selected item position " + directoryPaths.size () + " " + getAdapterPosition ());
                        intent.putExtra ("directory", directoryPaths.get (getAdapterPosition ()));
                        intent.putExtra ("username", userName);
                        notifyDataSetChanged ();
                        // Request code 10 is matched in onActivityResult to close this screen on
                        // success.
                        startActivityForResult (intent, 10);
                        Log.d("MediaDirectoryActivity", "Item clicked");
                    default:
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d ("MediaDirectoryActivity", "Request code: " + requestCode + " Result code: " + resultCode);
        switch (requestCode) {
            case 10:
                // When the opened folder screen reports RESULT_OK, this screen finishes as well;
                // any other result keeps the folder list open.
                if (resultCode == RESULT_OK) {
                    finish ();
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request made by the accept button.
        if (requestCode == 2) {
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");
            // All required permissions have been granted, show the gallery
            if (PermissionHelper.allPermissionsGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                mainContentView.setVisibility(View.VISIBLE);
                permissionView.setVisibility(View.GONE);

                // Once granted, the grid is shown and loading starts, as in onResume.
                getSupportLoaderManager().initLoader(0, null, this);
            }
            // Permissions were not granted. Show a dialog pointing to app settings (API 23+)
            else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                // The permission view stays visible so the accept button can be used to ask again.
                mainContentView.setVisibility(View.GONE);
                permissionView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
                        builder.setNegativeButton("Cancel", null);
                        builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI with this app's package name opens this app's
                                // own details page in system settings.
                                Uri uri = Uri.fromParts("package", MediaDirectoryActivity.this.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        // Not cancelable, so the dialog closes only through its Cancel or App
                        // settings button.
                        builder.setCancelable(false);
                        AlertDialog exitDialog = builder.create();
                        exitDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
