/*
 * Lets the user scan external storage for supported audio files and add the new ones to the
 * library managed by LibraryManager. On create, a background MediaStore query fills scannedPaths
 * with paths that are already indexed. The scan button then starts a FileScanner thread that walks
 * storage and posts each hit to ScanHandler on the UI thread. The handler filters the hits into
 * foundFiles and, on the finish message, adds the new ones to LibraryManager and runs
 * ScanCompleteTask. The volatile scanning flag, shared by the button, the handler, the walker
 * thread and onDestroy, stops the walk and makes the handler drop late hits.
 */
package com.brimeren.ringtone.maker.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeren.ringtone.maker.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.MediaItem;
import unnamed.ScanCompleteTask;
import unnamed.LibraryManager;
import unnamed.AdsConfig;
import unnamed.AudioFormats;
import unnamed.Analytics;
import unnamed.ScannedFile;
import unnamed.AdHelper;
import unnamed.AdListenerAdapter;

public class ScanActivity extends Activity{
	
	/**
	 * MSG_SCAN_FILE carries one ScannedFile in obj; MSG_SCAN_FINISHED has no payload and is posted
	 * either by the walker or by the Cancel button.
	 */
	private static final int MSG_SCAN_FILE = 1;
	private static final int MSG_SCAN_FINISHED = 2;
	
	private AdView adView; 
	/**
	 * Counts the fallback banner IDs tried after failures; it returns to 0 when a banner loads or
	 * when the last fallback fails.
	 */
	private int adRetryCount = 0;
	
	private TextView scanButton = null;
	/**
	 * Files from the current scan that passed every filter; it is read and written only on the UI
	 * thread, by the click listener and the handler.
	 */
	private List<ScannedFile> foundFiles = null;
	private TextView countText = null;
	/**
	 * DATA paths that MediaStore has already indexed, appended by LoadScannedPathsTask on the UI
	 * thread; entries are added but never removed.
	 */
	private ArrayList<String> scannedPaths = null;
	private TextView noteText = null;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper; the walker
	 * thread posts to the UI through it.
	 */
	private Handler handler = new ScanHandler();
	/**
	 * Volatile because the UI thread writes it while the walker thread reads it in its loop.
	 */
	private volatile boolean scanning ;
	/**
	 * Column list for queryMediaAudio; only the DATA column is read back in this file.
	 */
	public static final String[] projection = new String[] { 
        Audio.Media._ID,  
        Audio.Media.DATA, 
        Audio.Media.TITLE, 
        Audio.Media.ARTIST, 
        Audio.Media.ALBUM, 
        Audio.Media.IS_RINGTONE, 
        Audio.Media.IS_ALARM, 
        Audio.Media.IS_NOTIFICATION, 
        Audio.Media.IS_MUSIC, 
        "\"" + Audio.Media.EXTERNAL_CONTENT_URI + "\"", };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scan);
		scanning = false;
		Analytics.logEvent(this,"onCreateScan");
		scannedPaths = new ArrayList<String>();
		// The query runs asynchronously, so a scan started right away may see an empty
		// scannedPaths and treat every hit as not yet indexed.
		loadScannedPaths();
		noteText = findViewById(R.id.tv_note_scan);
		foundFiles = new ArrayList<ScannedFile>();
		scanButton = findViewById(R.id.btn_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				foundFiles.clear();
				scanButton.setText(getString(android.R.string.cancel));
				// The button replaces its own listener, so the next tap cancels: it clears the
				// flag and posts the finish message directly, and the walker stops at its next
				// loop check.
				scanButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						scanning = false ;
						handler.sendEmptyMessage(MSG_SCAN_FINISHED);
					}
				});
				Thread th = new Thread(new FileScanner());
				// The flag is set before start(), so the first check in run() sees true.
				scanning = true;
				th.start();
			}
		});
		countText = findViewById(R.id.tv_count);
		ImageView btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	private void loadScannedPaths() {
		String state = Environment.getExternalStorageState();

        // Only a writable mount starts the query; every other state leaves scannedPaths unchanged.
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
                || state.equals(Environment.MEDIA_SHARED)) {
            // cannot read the media
        } else if (state.equals(Environment.MEDIA_MOUNTED)) {
            LoadScannedPathsTask task = new LoadScannedPathsTask();
            task.execute();
        }
	}
	 private Cursor queryMediaAudio(String selection, String[] selectionArgs) {
	        return getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, projection,
	                selection, selectionArgs, Audio.Media.TITLE_KEY);
	    }
	Cursor queryAudioFiles() {
		List<String> selectionArgs = new ArrayList<String>();
		String patternSelection = "(";
		for(String ext : AudioFormats.getExtensions()) {
			selectionArgs.add("%." + ext);
			if(patternSelection.length() > 1) {
				patternSelection += " OR ";
			}
			patternSelection += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
		}
		patternSelection = "(" + patternSelection + ")) AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
		selectionArgs.add("%espeak-data/scratch%");
		
		// Exclude the given folder
		String excludeFolderPatternSelection = "";
		// The excluded folder matches as a substring anywhere in the path: for "Rec", the extra
		// arg is "%Rec%". The earlier selection is wrapped whole, and this arg goes last to match
		// its placeholder.
		if (!AdHelper.getExcludedFolder().isEmpty()) {
			String excludeFolderUserSelection = "%" + AdHelper.getExcludedFolder() + "%";
			excludeFolderPatternSelection = "(" + patternSelection + " AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?))";
			selectionArgs.add(excludeFolderUserSelection);
		}
	    else {
	    	excludeFolderPatternSelection = patternSelection;
	    }
		return queryMediaAudio(excludeFolderPatternSelection,
				selectionArgs.toArray(new String[selectionArgs.size()]));
	}
	private boolean isScanned(String path)
	{
		// This is a linear exact-string search, so each hit costs one pass over every indexed
		// path.
		for (int i=0; i<scannedPaths.size(); i++) {
			if (path.equals(scannedPaths.get(i))) {
				return true;
			}
		}
		return false;
	}
	private boolean isInIgnoreList(String path)
	{
		LibraryManager libraryManager = LibraryManager.getInstance(this);
		// The list is copied before iterating, and an entry matches only if its file still exists
		// and its path is exactly equal.
		ArrayList<MediaItem> list = new ArrayList<MediaItem>(libraryManager.getIgnoredItems()) ;
		
		for (MediaItem mediaItem : list) {
			if (mediaItem != null && mediaItem.getPath() != null) {
				File f = new File(mediaItem.getPath());
				if (f.exists() && path.equals(mediaItem.getPath())) {
					return true;
				}
			} 
		}
		return false;
	}
	private boolean isInExcludeList(String path)
	{
		LibraryManager libraryManager = LibraryManager.getInstance(this);
		// The same rule as the ignore check, applied to LibraryManager's excluded items.
		ArrayList<MediaItem> list = new ArrayList<MediaItem>(libraryManager.getExcludedItems()) ;
		
		for (MediaItem mediaItem : list) {
			if (mediaItem != null && mediaItem.getPath()!= null) {
				File f = new File(mediaItem.getPath());
				if (f.exists() && path.equals(mediaItem.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressLint("HandlerLeak")
	class ScanHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case MSG_SCAN_FILE:
				// Hits that arrive once the scan was cancelled or the screen left are dropped.
				if (!scanning) break;
				ScannedFile file = (ScannedFile) msg.obj;
				// The count shown is the size before this hit is judged, followed by the path of
				// the current hit.
				countText.setText(String.format(getString(R.string.sc_tv_found) + " %1d ", foundFiles.size())
						+ " " + getString(R.string.sc_files)+ " \n" + file.getPath());
				// A path that is not yet indexed has three outcomes: ignored ones are only logged,
				// excluded ones are dropped, and the rest are kept and sent to the media scanner
				// for indexing.
				if (!isScanned(file.getPath())) {
					if (isInIgnoreList(file.getPath())) {
						Log.d("Scan", "Alex: checkFileCreat = "+file.getPath());
						
					}
					else if(isInExcludeList(file.getPath())) {
						
					}
					else {
						foundFiles.add(file);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));
					}
				} else {
					// For a path that is already indexed, any excluded entry with the same path
					// whose file still exists is passed to LibraryManager.removeItem.
					LibraryManager libraryManager = LibraryManager.getInstance(ScanActivity.this);
					ArrayList<MediaItem> list = new ArrayList<MediaItem>(libraryManager.getExcludedItems()) ;
					
					for (MediaItem mediaItem : list) {
						if (mediaItem != null && mediaItem.getPath()!= null ) {
							File f = new File(mediaItem.getPath());
							if (f.exists() && file.getPath().equals(mediaItem.getPath()))
								LibraryManager.getInstance(ScanActivity.this).removeItem(mediaItem);
						}
					}
				}
				break;
			case MSG_SCAN_FINISHED:
				countText.setText(String.format(getString(R.string.sc_tv_found) + " %1d ", foundFiles.size())
						+ " " + getString(R.string.sc_files));
				scanButton.setText(getString(R.string.common_str_done));
				scanButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				// The button now reads Done and leads back; the note text depends on whether
				// anything was found.
				if(foundFiles.size() > 0) {
					noteText.setText(getString(R.string.cs_ye_file));
				}
				else {
					noteText.setText(getString(R.string.cs_no_file));
				}
				// The reload is asynchronous, and its onPostExecute cannot run until this handler
				// returns, so the loop below checks the paths loaded earlier.
				loadScannedPaths();
				if(!foundFiles.isEmpty()) {
					// Iterates over a copy, and each found file not yet indexed becomes a library
					// item.
					ArrayList<ScannedFile> list = new ArrayList<ScannedFile>(foundFiles) ;
					
					for (ScannedFile scannedFile : list) {
						if(!isScanned(scannedFile.getPath())) {
							// The folder is the parent directory's name, or "<unknown>" if the
							// file has since disappeared.
							String folderName = "<unknown>";
							File f = new File(scannedFile.getPath()) ;
							if(f.exists())
							folderName = f.getParentFile().getName();
							MediaItem mediaItem =  new MediaItem(scannedFile.getPath(),scannedFile.getName(), folderName, "music", 0);
							LibraryManager.getInstance(ScanActivity.this).addItem(mediaItem);
							
						}
						
					}
				}
				// Runs only after all the new items have been added above.
				new ScanCompleteTask(ScanActivity.this).execute();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Breadth-first walk from the storage root, using a FIFO queue. A file counts only if its
	 * extension is supported and it is larger than 512 bytes. Every hit is posted to the UI thread
	 * as MSG_SCAN_FILE, and a walk that ends without being stopped posts MSG_SCAN_FINISHED.
	 */
	class FileScanner implements Runnable
	{
		@Override
		public void run() {
			// A false flag here means the scan was cancelled or the screen destroyed before the
			// thread ran; the walk returns without posting a finish.
			if(!scanning) {
				handler.removeCallbacks(this);
				return;
			}
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			final LinkedList<File> dirs = new LinkedList<File>();
			File root = new File(rootPath);
			File[] files = root.listFiles();
			// listFiles returns null for an unreadable root, so the scan finishes at once with
			// nothing found.
			if (files == null) {
				handler.sendEmptyMessage(MSG_SCAN_FINISHED);
				return;
			}

			// Root entries are handled before the loop: directories are queued and qualifying
			// files posted. For example, a 400-byte .mp3 is skipped while a 513-byte one is
			// posted.
			for (int i=0; i<files.length; i++) {
				
				if (files[i].isDirectory()) {
					dirs.add(files[i]);
					
				} else {
					if(AudioFormats.isSupported(files[i].getName()))
					{
						if (files[i].length() > 512)
						{
							ScannedFile sFile = new ScannedFile();
							sFile.setName(files[i].getName());
							sFile.setPath(files[i].getAbsolutePath());
							handler.sendMessage(handler.obtainMessage(MSG_SCAN_FILE, sFile));
						}
					}
				}
			}
			// The flag is checked once per directory, so a cancel takes effect only after the
			// current directory's entries have been posted.
			while (scanning && !dirs.isEmpty()) {
				File dir = dirs.removeFirst();
				// Queued entries were directories when they were added, but they are checked
				// again. An entry that is no longer a directory goes through the file test in the
				// else branch.
				if (dir.isDirectory()) {
					files = dir.listFiles();
					// Directories that cannot be listed are skipped and the walk goes on.
					if (files == null) continue;
					for (int i=0; i<files.length; i++) {
						if (files[i].isDirectory()) {
							dirs.add(files[i]);
						} else {
							if(AudioFormats.isSupported(files[i].getName()))
							{

								if (files[i].length() > 512)
								{
									ScannedFile sFile = new ScannedFile();
									sFile.setName(files[i].getName());
									sFile.setPath(files[i].getAbsolutePath());
									handler.sendMessage(handler.obtainMessage(MSG_SCAN_FILE, sFile));
								}
							}
						}
					}
				} else {
					if(AudioFormats.isSupported(dir.getName()) && (dir.length() > 512))
					{
						ScannedFile sFile = new ScannedFile();
						sFile.setName(dir.getName());
						sFile.setPath(dir.getAbsolutePath());
						handler.sendMessage(handler.obtainMessage(MSG_SCAN_FILE, sFile));
					}
				}
			}
			// A cancelled walk posts nothing more: Cancel has posted the finish message itself.
			if (scanning) handler.sendEmptyMessage(MSG_SCAN_FINISHED);
		}
	}
	/**
	 * Runs the MediaStore query on a background thread and fills scannedPaths on the UI thread.
	 */
	class LoadScannedPathsTask extends AsyncTask<Void, Void, Cursor>
	{
		private LoadScannedPathsTask() {
		}
		@Override
		protected Cursor doInBackground(Void... args) {
			return runQuery(args);
		}
		@Override
		protected void onPostExecute(Cursor result) {
			storeScannedPaths(result);
		}
		/**
		 * Any exception from the query yields null, and storeScannedPaths then leaves scannedPaths
		 * unchanged.
		 */
		protected Cursor runQuery(Void... params) {
			try {
				return queryAudioFiles();
			} catch (Exception e) {
				return null;
			}
		}
		/**
		 * The cursor is closed in finally even if reading a row fails; each row adds its DATA
		 * path.
		 */
		protected void storeScannedPaths(Cursor result) {
			super.onPostExecute(result);
			if(result == null) {
				return;
			}
			try {
				while(result.moveToNext()) {
					int columnIndex = result.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					String path = result.getString(columnIndex);
					scannedPaths.add(path);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				result.close();
			}
		}
	}
	/**
	 * Starts with the first banner ID; failures fall back to the _1 and then the _2 ID.
	 */
	private void loadDefaultBannerAd() {
		loadBannerAd(getString(R.string.banner_bottom_allscreen_0));
	}
	private void loadBannerAd(String adId) {
		// When ads are disabled, no view is created and adView stays as it was.
		if (!AdsConfig.adsEnabled) {
			return;
		}
		// adView is reassigned on each attempt, and the listener reads the field, so it acts on
		// the latest view.
		this.adView = AdHelper.createBanner(asContext(),adId, new AdListenerAdapter() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				if(adView != null) {
					adView.setVisibility(View.GONE);
				}
				// Trace: the first failure sets the count to 1 and loads _1, the second sets it to
				// 2 and loads _2, and a third failure resets it to 0 with no further load.
				if(adRetryCount < 2) {
					// The failed view is removed from its parent before the next ID is tried.
					if(adView != null && (adView.getParent() != null)) {
						((ViewGroup) adView.getParent()).removeView(adView);
					}
					adRetryCount++;
					if(adRetryCount == 1) {
						loadBannerAd(getString(R.string.banner_bottom_allscreen_1));
					}
					else if(adRetryCount == 2) {
						loadBannerAd(getString(R.string.banner_bottom_allscreen_2));
					}
				}
				else {
					adRetryCount = 0;
				}
			}
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adRetryCount = 0;
				if(adView != null) {
					adView.setVisibility(View.VISIBLE);
				}
				// Puts the loaded banner into the ll_ads container.
				attachAdView();				
			}
		});
	}
	private void attachAdView() {
		LinearLayout adContainer = findViewById(R.id.ll_ads);
		AdHelper.showBanner(adContainer, adView);
	} 
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Stops a running walk, which then posts nothing more to this screen.
		scanning = false;
		super.onDestroy();
	}
	public Context asContext() {
		return this;
	}
}
