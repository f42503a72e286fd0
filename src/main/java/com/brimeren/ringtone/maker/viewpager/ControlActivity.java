package com.brimeren.ringtone.maker.viewpager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brimeren.ringtone.maker.EditSimpleActivity;
import com.brimeren.ringtone.maker.R;
import com.brimeren.ringtone.maker.RingtoneEditActivity;
import com.brimeren.ringtone.maker.activitys.ScanActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdHelper;
import unnamed.AudioFormats;
import unnamed.LibraryManager;
import unnamed.MediaItem;

/**
 * "Select files": the device's audio files (media store) and the library's scanned items in one
 * list, without the excluded folder. A tap opens the file in the waveform editor when it reads the
 * format, else in the simple cutter; the Scan button opens the storage scan. The list is reloaded
 * on every resume, so a scan's results show on return.
 */
public class ControlActivity extends Activity {

    private ListView listView;
    private final List<String> paths = new ArrayList<String>();
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_control);
        listView = findViewById(R.id.lv_audio_files);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFile(paths.get(position));
            }
        });
        findViewById(R.id.btn_open_scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ControlActivity.this, ScanActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFiles();
    }

    /**
     * Media store rows first, then the library's scanned items; a path already listed is skipped.
     * The excluded folder is left out of both, as a "NOT LIKE %folder%" on the media store path.
     */
    private void loadFiles() {
        paths.clear();
        rows.clear();
        String folder = AdHelper.getExcludedFolder();
        String selection = null;
        String[] selectionArgs = null;
        if (!folder.isEmpty()) {
            selection = Audio.Media.DATA + " NOT LIKE ?";
            selectionArgs = new String[]{"%" + folder + "%"};
        }
        Cursor c = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{Audio.Media.DATA, Audio.Media.TITLE}, selection, selectionArgs,
                Audio.Media.TITLE);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    addRow(c.getString(1), c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        for (MediaItem item : LibraryManager.getInstance(this).getItems()) {
            if (item.getOrigin() == MediaItem.ORIGIN_SCAN
                    && (folder.isEmpty() || !item.getPath().contains(folder))) {
                addRow(item.getTitle(), item.getPath());
            }
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "path"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void addRow(String title, String path) {
        if (paths.contains(path)) {
            return;
        }
        paths.add(path);
        Map<String, String> row = new HashMap<String, String>();
        row.put("title", title);
        row.put("path", path);
        rows.add(row);
    }

    /**
     * MP3 and WAV open in RingtoneEditActivity, other files in EditSimpleActivity, with the path
     * as the intent's data.
     */
    private void openFile(String path) {
        Class<?> editor = AudioFormats.isSupported(path) ? RingtoneEditActivity.class
                : EditSimpleActivity.class;
        Intent intent = new Intent(this, editor);
        intent.setData(Uri.parse(path));
        startActivity(intent);
    }
}
