/*
 * Keeps per-track cache state (status, file name, whether the file is kept, resume position) in an
 * insertion-ordered map capped at capacity entries. Every accessor synchronizes on the map, while
 * the status listener is called outside the lock. Lookups never create entries; the setters go
 * through item(), which may evict the oldest entry and delete its file. Whole maps are saved with
 * Java serialization inside an AtomicFile, and merge copies entries in from another map.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one playlist file, keyed by track uri. It is written whole to the app
 * files (audio_cache.dat, PodcastN_cache.dat) by AudioCacheSaver and read back by
 * AudioCacheLoader; the listeners are not stored. When more than capacity keys are held, the
 * oldest entry is dropped and its downloaded file deleted.
 */
public class AudioCacheMap implements Serializable {
	/**
	 * Kept fixed so that files written by writeTo stay readable by readFrom while the serialized
	 * fields keep a compatible shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * With capacity 0, a setter still stores its key, because eviction needs a non-empty map, and
	 * each later new key replaces it, so this map holds at most one entry.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean mediaRescanRequired);
	}

	/**
	 * Both listeners are transient, so deserialization leaves them null, and setStatus and
	 * dropFile skip them until they are set again.
	 */
	transient PlaylistSource.StatusListener statusListener;
	transient DeleteListener deleteListener;

	private final int capacity;
	/**
	 * Insertion order makes the first entry the one added longest ago; updating an existing key
	 * does not move it.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The entry for key, created when missing; the oldest entry makes room for it. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// Eviction happens before the insert: with capacity 3 and keys A, B, C, a new key D
			// removes A and leaves B, C, D.
			if (items.size() >= capacity && !items.isEmpty()) {
				Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
				Map.Entry<String, CacheItem> entry = eldest.next();
				eldest.remove();
				dropFile(entry.getKey(), entry.getValue());
			}
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void dropFile(String key, CacheItem item) {
		// Only files marked as kept (autoSave) with a non-empty name are deleted, from the shared
		// directory returned by getDirectory.
		if (item.autoSave && item.fileName.length() > 0) {
			File file = new File(getDirectory(), item.fileName);
			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleteListener != null) {
					// The delete result is passed as mediaRescanRequired, so a rescan is asked for
					// only when the file was really removed; a missing file reports nothing.
					deleteListener.onDeleted(key, file.getPath(), deleted);
				}
			}
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// CacheItem.empty() gives callers a non-null item for unknown keys without adding them.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		// Only the update holds the lock; the listener runs after it is released, on the caller's
		// thread.
		synchronized (this) {
			item(key).status = status;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.autoSave;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).autoSave = cached;
	}

	/** The saved playback position in ms, -1 when none. */
	public synchronized int getIndex(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.position : -1;
	}

	/**
	 * Stores the value that getIndex returns as the resume position.
	 */
	public synchronized void setSize(String key, int position) {
		item(key).position = position;
	}

	/**
	 * The position and the status are set in two separate locked steps, and setStatus notifies the
	 * listener after both.
	 */
	public void setItemState(String key, int position, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(key).position = position;
		}
		setStatus(key, status);
	}

	/**
	 * The full path of the key's file, "" when it has none. A string that is not a key is taken
	 * as a file name inside the cache directory, which is how the screens' sync task asks.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// An unknown key such as "tone440.wav" yields <directory>/tone440.wav, while a known key
		// with an empty file name yields "".
		String fileName = (item != null) ? item.fileName : key;
		if ((fileName == null) || (fileName.length() == 0)) {
			return "";
		}
		return new File(getDirectory(), fileName).getPath();
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/** A name unique to the uri that keeps its last path segment, e.g. "1a2b3c4d-tone440.wav". */
	public String createFileName(String key) {
		// The hash of the whole uri keeps apart two uris with the same last segment. Characters
		// other than letters, digits, dot, underscore and hyphen become underscores, so "my
		// song.mp3" becomes "my_song.mp3", and a uri without a path segment uses "audio".
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) {
			name = "audio";
		}
		return Integer.toHexString(key.hashCode()) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public String getDirectory() {
		// The files go to public external storage, not app-private storage, so they stay after the
		// app is removed and other apps and the media scanner can see them.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
				"MurottalAlQuranMP3").getPath();
	}

	/** Takes in the other map's entries; for a key held by both, the other map's entry wins. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			// The other map's entries are copied under its own lock, and this map is locked only
			// afterwards, so the two locks are never held together.
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				// Removing the key first makes item() create a fresh entry at the end of the
				// order, so merged keys count as the newest. The insert can evict this map's
				// oldest entry and delete its file.
				items.remove(entry.getKey());
				CacheItem item = item(entry.getKey());
				item.status = entry.getValue().status;
				item.fileName = entry.getValue().fileName;
				item.autoSave = entry.getValue().autoSave;
				item.position = entry.getValue().position;
			}
		}
	}

	/** Writes the entries to file; a failed write leaves the old contents in place. */
	void writeTo(File file) throws IOException {
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			ObjectOutputStream objects = new ObjectOutputStream(out);
			synchronized (this) {
				// The lock stops setters from changing the entries while they are serialized.
				objects.writeObject(this);
			}
			objects.flush();
			// finishWrite replaces the file only once the new content is complete; failWrite
			// throws away the partial write.
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}

	/** Reads a map written by writeTo. It has no listeners yet. */
	static AudioCacheMap readFrom(File file) throws IOException {
		ObjectInputStream objects = new ObjectInputStream(new AtomicFile(file).openRead());
		try {
			return (AudioCacheMap) objects.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		} finally {
			objects.close();
		}
	}
}
