/*
 * Runs each request on the IntentService worker thread. It reads the item, folder and type extras,
 * picks the public directory, and fills the MediaStore columns. It then finds or inserts the row
 * for the file's path, writes the audio and makes that row the default sound of its type. Below
 * Android 10 the bytes reach the file before the row is touched; from Android 10 they go through
 * the row's URI afterwards.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio into the public Ringtones, Notifications or Alarms folder through
 * MediaStore and makes it the default sound of that type (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager). Ends with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Shared prefix of the extra keys and of both result actions, so receivers filter on PREFIX +
	 * "RINGTONE_SET" or PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless the default is set, so a missing item, an IOException or a null
		// insert all report ERROR.
		String result = PREFIX + "ERROR";
		if (item != null) {
			try {
				// Takes the text after the last '/': "quran/001.mp3" gives "001.mp3", and a uri
				// with no slash is used whole, since -1 + 1 is 0.
				String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
				// Any type other than alarm or notification, unknown values included, goes to the
				// Ringtones directory.
				String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
						: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
				File file = new File(Environment.getExternalStoragePublicDirectory(dirName), fileName);

				String mimeType = URLConnection.guessContentTypeFromName(fileName);
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
				values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				// From Android 10 MediaStore places the file and takes its bytes; before that the file
				// is written first and named by its path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				} else {
					// The result of mkdirs is not checked; if the directory is still missing,
					// FileOutputStream throws FileNotFoundException, an IOException, and the
					// request reports ERROR.
					file.getParentFile().mkdirs();
					copy(openAudio(item, folder), new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				}
				// MediaStore keeps one row per file: a row for the same path is updated, else one
				// is added.
				Uri uri = null;
				// Matched on the DATA column with the path built above; the projection holds only
				// _ID, which is why the id is read from column 0.
				Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID },
						MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
					}
					// Closed before the update or insert; a null cursor just leaves uri null, so a
					// new row is inserted.
					cursor.close();
				}
				if (uri != null) {
					getContentResolver().update(uri, values, null, null);
				} else {
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				if (uri != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// Written only now that the row exists; mode "wt" truncates, so an updated
						// row keeps none of a longer earlier content.
						copy(openAudio(item, folder), getContentResolver().openOutputStream(uri, "wt"));
					}
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = PREFIX + "RINGTONE_SET";
				}
			} catch (IOException e) {
				// Only IOException is caught here; the broadcast below still goes out, carrying
				// ERROR.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		// LocalBroadcastManager matches categories as IntentFilter does, so a receiver's filter
		// must list CATEGORY_DEFAULT to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * An asset is read from folder + "/" + uri; a remote item from its downloaded file when the
	 * cache has one, else from the network; a local file from its path.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An empty or null folder means uri is already the asset path; otherwise folder
			// "quran" and uri "001.mp3" open "quran/001.mp3".
			return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
		}
		if (item.isRemote()) {
			AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
			// A cache entry alone is not enough: its file must still exist, else the audio is
			// fetched again from the network.
			if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
				return new FileInputStream(cache.getFilePath(item.uri));
			}
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Both streams are closed here, so each caller passes freshly opened streams and does
			// not use them afterwards.
			in.close();
			out.close();
		}
	}
}
