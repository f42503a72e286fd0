/*
 * Lists the library's editor-made items with title and type, and plays at most one at a time with
 * a MediaPlayer. The click listener, play and stopPlaying share player and playingItem. Both are
 * null while nothing plays, and play sets them together only after a successful prepare. A click
 * stops any current player before a new one starts, and completion or onPause stops and releases
 * it.
 */
package com.brimeren.ringtone.maker.activitys;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeren.ringtone.maker.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.LibraryManager;
import unnamed.MediaItem;

/**
 * "Created ringtones": the library's items made by the editors, newest first, each with its type.
 * A tap plays one; a tap on the one playing stops it.
 */
public class RingtonesActivity extends Activity {

    /**
     * Keeps the library's order after filtering, so a list position indexes straight into this
     * list, which the click listener relies on.
     */
    private final List<MediaItem> items = new ArrayList<MediaItem>();
    private MediaPlayer player;
    private MediaItem playingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtones);

        // The library lists its items newest first.
        for (MediaItem item : LibraryManager.getInstance(this).getItems()) {
            if (item.getOrigin() == MediaItem.ORIGIN_EDITOR) {
                items.add(item);
            }
        }
        ListView list = findViewById(R.id.lv_ringtones);
        // The resource id 0 is never inflated, because getView builds each row itself from
        // simple_list_item_2.
        list.setAdapter(new ArrayAdapter<MediaItem>(this, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2,
                            parent, false);
                }
                MediaItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getTypeName(item));
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaItem item = items.get(position);
                // Read before stopPlaying clears playingItem; otherwise a second tap on the
                // playing row would restart it instead of stopping it.
                boolean wasPlaying = item == playingItem;
                stopPlaying();
                if (!wasPlaying) {
                    play(item);
                }
            }
        });
    }

    /**
     * The type the editor saved the item as, from its flags.
     */
    private int getTypeName(MediaItem item) {
        // Checked in this order, so an item flagged both ringtone and alarm shows as ringtone, and
        // one with no flag set shows as music.
        if (item.getIsRingtone() == 1) {
            return R.string.type_ringtone;
        } else if (item.getIsAlarm() == 1) {
            return R.string.type_alarm;
        } else if (item.getIsNotification() == 1) {
            return R.string.type_notification;
        }
        return R.string.type_music;
    }

    private void play(MediaItem item) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(item.getPath());
            mp.prepare();
        } catch (Exception e) {
            mp.release();
            Toast.makeText(this, R.string.play_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releasing here clears playingItem, so the next tap on the finished row plays it
                // again.
                stopPlaying();
            }
        });
        mp.start();
        player = mp;
        playingItem = item;
    }

    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            playingItem = null;
        }
    }

    @Override
    protected void onPause() {
        // Stopping on pause keeps playback from going on behind another screen.
        stopPlaying();
        super.onPause();
    }
}
