// Stand-in for Google Play services' Drive file picker screen, which no registry serves here:
// the screen drive.OpenFileActivityBuilder starts. It lists the files of the local account's
// Drive folder (see LocalDrive) by title and answers with the one tapped.
package com.google.android.gms.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The Drive folder's files, newest first. Tapping one returns RESULT_OK with its DriveId as the
 * extra "response_drive_id"; Back returns RESULT_CANCELED.
 */
public class OpenFileActivity extends Activity {

    /** The path of the Drive folder whose files are listed. */
    public static final String EXTRA_FOLDER = "folder";

    private final List<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Google Drive");
        File folder = new File(getIntent().getStringExtra(EXTRA_FOLDER));
        final List<Map<String, Object>> files = new ArrayList<>();
        String[] names = folder.list();
        // A folder that can't be listed shows an empty list.
        for (String name : names == null ? new String[0] : names) {
            if (name.endsWith(".meta")) {
                Map<String, Object> fields = LocalDrive.readFields(folder, name.substring(0, name.length() - 5));
                if (fields != null) {
                    fields.put("id", name.substring(0, name.length() - 5));
                    files.add(fields);
                }
            }
        }
        Collections.sort(files, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> x, Map<String, Object> y) {
                // Modified time alone orders the list; unlike LocalDrive.query, equal times keep
                // the order of the folder listing.
                return ((Date) y.get("modifiedDate")).compareTo((Date) x.get("modifiedDate"));
            }
        });
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> fields : files) {
            ids.add((String) fields.get("id"));
            titles.add((String) fields.get(LocalDrive.FIELD_TITLE.name));
        }

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(ids.get(position), 0)));
                finish();
            }
        });
        setContentView(list);
    }
}
