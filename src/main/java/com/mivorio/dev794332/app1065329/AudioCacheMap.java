/*
 * Keeps the cache entries in a LinkedHashMap in access order, so every get and put marks an entry
 * as recent and removeEldestEntry drops the least recently used one once the size passes capacity.
 * obtain creates entries on demand for the setters, while getItem answers a missing URI with
 * CacheItem.empty() and adds nothing. save and load write and read a flat binary form of all
 * entries, and merge copies another map's entries in.
 */
package com.mivorio.dev794332.app1065329;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per URI, at most capacity of them. Past the capacity the least
 * recently used entry goes, and its cached file is deleted. The saver reads a map on its own
 * thread, so every access holds the map's lock.
 */
public class AudioCacheMap {

	public interface FileDeleteCallback {
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	/**
	 * Stands for "no map". It is compared by identity and never filled.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Read by setState outside the lock; null means no one is told.
	 */
	AudioCacheApi.StateListener stateListener;
	FileDeleteCallback fileDeleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, FileDeleteCallback fileDeleteListener) {
		this.fileDeleteListener = fileDeleteListener;
		// The third argument, true, selects access order, which is why even getItem changes the
		// map and must hold the lock.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put: with capacity 2, the third distinct URI makes the size 3
				// and evicts the least recently used entry; EMPTY_MAP's capacity 0 evicts every
				// entry right after it is added.
				if (size() <= capacity) {
					return false;
				}
				if (eldest.getValue().cached) {
					String path = getFilePath(eldest.getKey());
					// The file is deleted even when there is no delete callback; the callback only
					// learns the result.
					boolean success = new File(path).delete();
					if (AudioCacheMap.this.fileDeleteListener != null) {
						AudioCacheMap.this.fileDeleteListener.onDeleteResult(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(new File(getFilePath(fromUri)).getName());
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized boolean hasFile(String fromUri) {
		return getItem(fromUri).cached;
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The folder "audio" in the app's cache folder.
	 */
	public String getDirectory() {
		return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
	}

	/**
	 * Takes a URI or the file name of its entry: every character but letters, digits, '.', '-' and
	 * '_' becomes '_', which leaves a file name as it is.
	 */
	public String getFilePath(String fromUri) {
		return new File(getDirectory(), fromUri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	public String createTempPath(String fromUri) {
		return getFilePath(fromUri) + ".tmp";
	}

	public synchronized void setTempPath(String fromUri, String tempPath) {
		obtain(fromUri).tempPath = tempPath;
	}

	public synchronized String getTempPath(String fromUri) {
		return getItem(fromUri).tempPath;
	}

	public synchronized CacheItem.CacheState getState(String fromUri) {
		return getItem(fromUri).state;
	}

	/**
	 * Adds the entry if it is missing, and tells the state listener.
	 */
	public void setState(String fromUri, CacheItem.CacheState state) {
		synchronized (this) {
			obtain(fromUri).state = state;
		}
		// Called after the lock is released, so a listener never runs while holding the map's
		// lock.
		AudioCacheApi.StateListener listener = stateListener;
		if (listener != null) {
			listener.onStateChanged(fromUri, state);
		}
	}

	public synchronized void setFlag(String fromUri, boolean value) {
		obtain(fromUri).cached = value;
	}

	public synchronized void setProgress(String fromUri, int progress) {
		obtain(fromUri).progress = progress;
	}

	/**
	 * Takes the lock twice, so another thread can see the new progress with the old state in
	 * between.
	 */
	public void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
		setProgress(fromUri, progress);
		setState(fromUri, state);
	}

	/**
	 * Takes in the entries of other; where both hold a URI, other's entry stays.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// Copies under other's lock and then puts under this one, so the two locks are never held
		// together. Both maps share the same CacheItem objects afterwards, and the puts can evict
		// entries here.
		synchronized (other) {
			entries = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	synchronized void save(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			// Iterating does not change access order: entries go out least recently used first, so
			// the puts in load rebuild the same order.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeInt(item.progress);
				out.writeUTF(item.tempPath);
			}
		}
	}

	/**
	 * Adds the entries that save wrote to file. A missing file throws FileNotFoundException.
	 */
	synchronized void load(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// A count of zero or less reads nothing, and a URI already present is updated in
			// place. A short file ends in EOFException; an unknown state name ends in
			// IllegalArgumentException from valueOf.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = obtain(in.readUTF());
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.progress = in.readInt();
				item.tempPath = in.readUTF();
			}
		}
	}
}
