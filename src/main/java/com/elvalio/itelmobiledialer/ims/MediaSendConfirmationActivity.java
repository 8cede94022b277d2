/*
 * Shows a confirmation screen for one or more media files before they are sent to the user named
 * in the "username" extra, with a caption for each file. onCreate reads the intent extras into
 * three lists that share indexes: filePathList, captionList and mimeTypeList. The selected file is
 * drawn large above a caption box, and a horizontal thumbnail strip appears when there is more
 * than one file. selectedPosition is shared by the caption watcher, the thumbnail clicks and the
 * video overlay, so it must point at a valid index before the caption box is first filled. The
 * send button sends every file with its caption, and the more button hands the lists back to the
 * caller under result code 10.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ScreenUtils;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaSendConfirmationActivity extends BaseActivity {

    /**
     * File paths in display and send order; captionList holds the caption for the same index.
     */
    ArrayList<String> filePathList;
    /**
     * MIME type for each path, filled only when the intent carries several files; the thumbnail
     * adapter reads it to decide the video badge.
     */
    ArrayList<String> mimeTypeList;
    ArrayList<String> captionList;
    String[] filePaths;
    String filePath, username;
    EditText captionEditText;
    ImageView imageView, videoIconOverlay;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    ImageButton moreImageButton;
    HashMap<Integer, String> captionMap;
    /**
     * Index of the file shown in the large preview; it stays -1 until onCreate sets it to 0.
     */
    int selectedPosition = -1;
    boolean multipleImageEnabled;
    private GalleryAdapter adapter;
    boolean multipleImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_send_confirmation);
        filePathList = new ArrayList<>();
        mimeTypeList = new ArrayList<>();
        captionList = new ArrayList<>();
        captionMap = new HashMap<>();
        imageView = (ImageView) findViewById(R.id.image_view);
        videoIconOverlay = (ImageView) findViewById(R.id.video_icon_overlay);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // One span in horizontal orientation gives a single scrolling row of thumbnails.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Each thumbnail is sized as a 96dp square, converted to pixels for this screen.
        adapter = new GalleryAdapter(ScreenUtils.dpToPx(96.0F, this), ScreenUtils.dpToPx(96.0F, this));

        recyclerView.setAdapter(adapter);

        captionEditText = (EditText) findViewById(R.id.edit_text);

        captionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is stored under the currently selected index, so selectedPosition
                // must already be valid whenever the text changes, including programmatic setText
                // calls.
                captionList.set(selectedPosition, captionEditText.getText().toString());
            }
        });

        Intent intent = getIntent();
        filePath = intent.getExtras().getString("filepath");
        username = intent.getExtras().getString("username");
        // Keeps only the part before the separator, so a value like "alice_:::*:::_x" gives the
        // subtitle "alice"; the asterisk is escaped because split takes a regular expression.
        if (username != null && username.contains("_:::*:::_")) {
            String[] split = username.split("_:::\\*:::_");
            username = split[0];
        }
        multipleImageEnabled = intent.getExtras().getBoolean("isMultipleImageEnabled");
        // The more-media button and its divider are shown only when the caller allows adding more
        // files.
        if (!multipleImageEnabled) {
            findViewById(R.id.image_button_more_image).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.image_button_more_image).setVisibility(View.VISIBLE);
        }
        multipleImages = intent.getExtras().getBoolean("isMultipleImages");
        if (multipleImages) {
            filePaths = intent.getExtras().getStringArray("filepathArray");
            String[] captionsArray = intent.getExtras().getStringArray("captionArray");
            // Builds the three parallel lists together so index i refers to the same file in each.
            for (int i = 0; i < filePaths.length; i++) {
                // A file the caller gave no caption for gets an empty one; the send loop and the
                // watcher rely on captionList matching filePathList index for index.
                if (captionsArray != null && captionsArray.length > i) {
                    Log.d("MediaSendConfirmation", filePaths[i] + "captions: " + captionsArray[i]);
                    captionList.add(captionsArray[i]);
                } else {
                    captionList.add("");
                }
                filePathList.add(filePaths[i]);
                String type = determineFileMimeType(new File(filePathList.get(i)));
                mimeTypeList.add(type);
            }
        } else {
            // A single file gets one empty caption, keeping captionList the same length as
            // filePathList.
            filePath = intent.getExtras().getString("filepath");
            filePathList.add(filePath);
            captionList.add("");
        }

        // With one file or fewer there is nothing to switch between, so the strip is hidden.
        if (filePathList.size() <= 1) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
        moreImageButton = (ImageButton) findViewById(R.id.image_button_more_image);
        moreImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the current paths and captions, including captions edited here, under
                // result code 10 and closes without sending.
                Intent intent = new Intent();
                intent.putExtra("media_file_paths", filePathList.toArray(new String[0]));
                intent.putExtra("media_file_captions", captionList.toArray(new String[0]));
                setResult(10, intent);
                finish();
            }
        });

        // Must come before the setText below, because that call fires the watcher, which writes
        // into captionList at this index and would fail at -1.
        selectedPosition = 0;
        // Loads image
        com.bumptech.glide.Glide.with(this)
                .load(filePathList.get(selectedPosition))
                .centerCrop()
                .crossFade()
                .error(R.drawable.file_broken)
                .into(imageView);

        captionEditText.setText(captionList.get(0));
        // The title and the overlay reflect only the first file; clicking a thumbnail later
        // updates the overlay but not the title.
        String mimeType = determineFileMimeType(new File(filePathList.get(selectedPosition)));
        String header = getString(R.string.send_photo);

        if (mimeType != null && mimeType.contains("video")) {
            header = getString(R.string.sendVideo);
            videoIconOverlay.setVisibility(View.VISIBLE);
        } else {
            videoIconOverlay.setVisibility(View.GONE);
        }

        videoIconOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the type of the file shown now, so the overlay opens the player only for
                // a video.
                File file = new File(filePathList.get(selectedPosition));

                String mimeType = determineFileMimeType(file);

                Log.d("Mkhan", "File Name " + file.getName() + " Type " + mimeType);

                if (mimeType != null && mimeType.contains("video")) {
                    try {
                        Intent intent = new Intent(MediaSendConfirmationActivity.this, VideoPlayerActivity.class);
                        intent.putExtra("FILE_PATH", file.getAbsolutePath());
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("Asif", "Exception in opening video file");
                    }
                }
            }
        });

        findViewById(R.id.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(header);
            getSupportActionBar().setSubtitle(username);
        }

        ImageButton imageSendButton = (ImageButton) findViewById(R.id.imageButton);
        // Sends each file with the caption at the same index, in list order, then reports
        // RESULT_OK and closes.
        imageSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for(int i = 0; i < filePathList.size(); i ++) {
                    IntentUtil.sendFileMessage(MediaSendConfirmationActivity.this, filePathList.get(i), captionList.get(i));
                }
                setResult(RESULT_OK);
                finish();
            }
        });

        // Hides the soft keyboard only when some view holds focus, since a window token is needed.
        if (null != getCurrentFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back button; other items go to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Finds the MIME type from the file name's extension, lowercased first. For "/sdcard/clip.MP4"
     * the extension becomes "mp4", which MimeTypeMap maps to "video/mp4". An extension it does not
     * know yields null rather than the default, so every caller checks for null before calling
     * contains. The "application/octet-stream" default survives only when one of the caught
     * exceptions stops the lookup.
     */
    private static String determineFileMimeType(File file) {
        String mimeType = "application/octet-stream";
        try {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString()).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        } catch (MalformedURLException e) {
            Log.e("Mkhan", "Exception in determineFileMimeType");
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Mkhan", "Exception in determineFileMimeType");
        }
        return mimeType;
    }

    /**
     * Binds filePathList to the thumbnail strip; a tap on a thumbnail moves the large preview and
     * the caption box to that file.
     */
    public final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryItemHolder> {

        /**
         * Pixel size given at construction and applied to every item's background and thumbnail.
         */
        private int itemWidth, itemHeight;


        public GalleryAdapter(int itemWidth, int itemHeight) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        public GalleryItemHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

            Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.image_gallery_item, viewGroup, false);
            return new GalleryItemHolder(view);
        }

        @Override
        public void onBindViewHolder(GalleryItemHolder holder, int position) {

            // A failure while loading or badging one thumbnail is logged and leaves that item as
            // it is, rather than stopping the bind.
            try {
                com.bumptech.glide.Glide.with(MediaSendConfirmationActivity.this)
                        .load(filePathList.get(position))
                        .centerCrop()
                        .crossFade()
                        .error(R.drawable.invalid_image_file)
                        .into(holder.thumbnail);

                // Uses the type computed in onCreate instead of reading the file name again on
                // every bind.
                if (mimeTypeList.get(position) != null && mimeTypeList.get(position).contains("video")) {
                    holder.videoIconOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.videoIconOverlay.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.e("MediaSendConfirmation", "Exception with glide " + ex.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return filePathList.size();
        }

        /**
         * Holds one thumbnail's views and handles clicks on it; its constructor fixes the item to
         * the adapter's size.
         */
        public final class GalleryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView thumbnail;
            public ImageView sendButton, videoIconOverlay;
            public View itemBackground;

            public GalleryItemHolder(View itemLayout) {
                super(itemLayout);
                thumbnail = (ImageView) itemLayout.findViewById(R.id.imageViewItem);
                sendButton = (ImageView) itemLayout.findViewById(R.id.imageButtonImageSend);
                sendButton.setVisibility(View.GONE);
                itemBackground = itemLayout.findViewById(R.id.imageItemBackground);
                videoIconOverlay = (ImageView) itemLayout.findViewById(R.id.video_icon_overlay);

                // Sets the background frame to the adapter's fixed size so every cell in the row
                // has the same dimensions.
                ViewGroup.LayoutParams layoutParams = itemBackground.getLayoutParams();
                layoutParams.height = itemHeight;
                layoutParams.width = itemWidth;
                itemBackground.setLayoutParams(layoutParams);

                sendButton.setOnClickListener(this);

                // Replaces the thumbnail's layout params, which assumes the thumbnail sits inside
                // a LinearLayout in the item layout.
                LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                thumbnail.setLayoutParams(thumbnailLayoutParams);
                thumbnail.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imageViewItem:
                        // getAdapterPosition gives the item's position at click time, which is the
                        // index into filePathList.
                        selectedPosition = getAdapterPosition();
                        // Loads image
                        com.bumptech.glide.Glide.with(MediaSendConfirmationActivity.this)
                                .load(filePathList.get(selectedPosition))
                                .centerCrop()
                                .crossFade()
                                .error(R.drawable.invalid_image_file)
                                .into(imageView);
                        String mimeType = determineFileMimeType(new File(filePathList.get(selectedPosition)));
                        if (mimeType != null && mimeType.contains("video")) {
                            MediaSendConfirmationActivity.this.videoIconOverlay.setVisibility(View.VISIBLE);
                        } else {
                            MediaSendConfirmationActivity.this.videoIconOverlay.setVisibility(View.GONE);
                        }
                        // Runs after selectedPosition has changed, so the watcher stores this
                        // caption back under the new index and the caption of the file shown
                        // before stays as it was.
                        captionEditText.setText(captionList.get(getAdapterPosition()));
                        break;
                }
            }
        }
    }
}
