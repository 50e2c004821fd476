// Stand-in for Google Play services' Drive file picker: lists every file of the account's on-device Drive
// store ("folder / title") and answers RESULT_OK with the tapped file's DriveId in "response_drive_id".
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OpenFileActivity extends Activity {
    static final String EXTRA_ACCOUNT_NAME = "accountName";

    private final ArrayList<Metadata> files = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File root = DriveStore.root(this, getIntent().getStringExtra(EXTRA_ACCOUNT_NAME));
        try {
            collect(new DriveId(""), root, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        TextView title = new TextView(this);
        title.setPadding(32, 32, 32, 32);
        title.setTextSize(18);
        title.setText(files.isEmpty() ? "No files in Google Drive" : "Choose a file");
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, files.get(position).getDriveId()));
                finish();
            }
        });
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(title);
        content.addView(listView);
        setContentView(content);
    }

    /**
     * Flattens every nested folder into one list labelled by folder path, with no folder browsing
     * and no MIME-type filter, unlike the Play services picker, which lets the user open folders
     * and shows only the types the builder asked for.
     */
    private void collect(DriveId folderId, File folder, String prefix) throws IOException {
        for (Metadata metadata : DriveStore.children(folderId, folder)) {
            if (metadata.isFolder()) {
                collect(metadata.getDriveId(), new File(folder, new File(metadata.getDriveId().path).getName()), prefix + metadata.getTitle() + " / ");
            } else {
                files.add(metadata);
                names.add(prefix + metadata.getTitle());
            }
        }
    }
}
