/*
 * Holds a fixed list of AudioItems with a current index and a separate shuffle order. next() and
 * previous() move through that list under the shuffle and repeat modes. PlaylistBuilder is the
 * only way to make a Playlist: it gathers tracks from parallel string arrays, fetches and parses
 * podcast RSS feeds into remote tracks, and passes its fields to the private constructor.
 * PlaylistLoader writes a Playlist to a JSON file and rebuilds one through a PlaylistBuilder. It
 * tracks progress in a volatile state that finish() only advances from RUNNING.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.mivorio.dev794332.app1065329.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's track list: its tracks, the current index, the shuffle and repeat modes, where it
 * comes from and, for a podcast, the feed's own fields.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * MANUAL is the user's next; AUTOMATIC is the player's when a track ends, which stays on the
	 * track under ONE_TRACK and, at the end of the list without ALL_TRACKS, leaves no current
	 * track.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public String playlistId;
	public String playlistName;
	/** The asset folder of the bundled tracks, e.g. "Audio618684/playlist_0". */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String ownerClassName;
	/** The player's state on this playlist, as the screen last saw it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String filesPath;
	public String titlesPath;
	public String descriptionsPath;
	public String trackTypesPath;
	// The podcast feed's own fields
	public String title;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public String category;
	public String date;

	private final List<AudioItem> items;
	// Play order under SHUFFLE: indexes into items
	private int[] order;
	/**
	 * -1 means there is no current track. setCurrentIndex, next() and previous() keep it either -1
	 * or a valid index.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistBuilder b) {
		// With no id, the owner's class name serves as the id, and that id is what isSamePlaylist
		// compares.
		playlistId = b.playlistId != null ? b.playlistId : b.ownerClassName;
		playlistName = b.playlistName;
		folder = b.folder;
		source = b.source;
		if (b.shuffleMode != null) {
			shuffleMode = b.shuffleMode;
		}
		if (b.repeatMode != null) {
			repeatMode = b.repeatMode;
		}
		ownerClassName = b.ownerClassName;
		filesPath = b.filesPath;
		titlesPath = b.titlesPath;
		descriptionsPath = b.descriptionsPath;
		trackTypesPath = b.trackTypesPath;
		title = b.title;
		description = b.description;
		author = b.author;
		link = b.link;
		imageUrl = b.imageUrl;
		category = b.category;
		date = b.date;
		// A copy, so later additions to the builder's list do not reach this playlist.
		items = new ArrayList<>(b.tracks);
		// Identity order: play order equals list order until shuffle() is called.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * True when the arrays hold a podcast feed, which the PlaylistManager must expand.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array, so extra entries in either one are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// Only a PODCAST entry with a non-empty feed URL counts.
			if (TrackType.fromString(types[i]) == TrackType.PODCAST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before playlists are compared; they compare by their own fields, so nothing is
	 * needed.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Returns null for a bad index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, such as 5 in a 3-track list, clears the current track instead of
		// throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// Always false while there is no current track, since -1 is never a valid index.
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so when a track appears twice the earlier index wins.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, whatever its tracks' order or state. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists match when they are the same object or have equal non-null ids. Two
		// playlists with null ids match only if they are the same object.
		return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
	}

	/**
	 * This very object: a screen's sync skips re-pointing the service's current track when the
	 * service already holds the playlist just loaded.
	 */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** The same tracks in the same shuffled play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < order.length; i++) {
			// Walks both play orders side by side. Two lists of the same tracks therefore match
			// only if order[i] picks the same track at every i, even under SEQUENTIAL.
			if (!items.get(order[i]).isSameItem(other.items.get(other.order[i]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new play order for SHUFFLE, starting with the current track. The list itself, and
	 * so its indexes, keep their order.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		// The current track is moved to the front so play carries on from it. With current 2 and a
		// shuffle of [3,2,0,1], order becomes [2,3,0,1].
		if (currentIndex != -1) {
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public void next(AdvanceMode mode) {
		// With no current track, both next() and previous() begin at the first track in play
		// order.
		if (currentIndex == -1) {
			start();
			return;
		}
		// When a track ends under ONE_TRACK, the index stays put so the track replays; a MANUAL
		// next still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		// position() is the current track's place in play order, not its list index.
		int position = position() + 1;
		if (position < items.size()) {
			currentIndex = indexAt(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(0);
		} else if (mode == AdvanceMode.AUTOMATIC) {
			currentIndex = -1;
		}
	}

	public void previous() {
		if (currentIndex == -1) {
			start();
			return;
		}
		int position = position() - 1;
		// At the first track, previous() stays put unless ALL_TRACKS is set, in which case it
		// wraps to the last track in play order.
		if (position >= 0) {
			currentIndex = indexAt(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(items.size() - 1);
		}
	}

	// With no current track, the first in play order becomes current.
	private void start() {
		// An empty list keeps -1.
		if (!items.isEmpty()) {
			currentIndex = indexAt(0);
		}
	}

	private int indexAt(int position) {
		// SEQUENTIAL ignores order, so position and list index are the same number.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		// Because order is a permutation, this finds the slot for any valid currentIndex. Both
		// callers return early on -1.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, types),
	 * given as resources or as arrays. A podcast entry is expanded: its feed is fetched and each
	 * item with an enclosure becomes a remote track (enclosure url, item title, description); the
	 * feed's own fields fill the playlist's. Other entries pass through as tracks. Expanding runs on
	 * the caller's thread and can be cancelled from another.
	 */
	public static class PlaylistBuilder {
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String filesPath;
		public String titlesPath;
		public String descriptionsPath;
		public String trackTypesPath;
		public String title;
		public String description;
		public String author;
		public String link;
		public String imageUrl;
		public String category;
		public String date;

		private final String playlistId;
		private final String playlistName;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile because cancel() and the state getters may be called from a thread other than
		 * the one running withArrays.
		 */
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile boolean built;
		private volatile HttpURLConnection connection;

		/**
		 * Element names whose text content is read with nextText(). Both author forms and both
		 * date tags are listed.
		 */
		private static final List<String> FEED_TEXT = Arrays.asList("title", "description", "link",
				"author", "itunes:author", "category", "url", "pubDate", "lastBuildDate");
		/**
		 * Captures the first run of exactly four digits bounded by word breaks, so a two-digit day
		 * or an hh:mm time is skipped.
		 */
		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		public PlaylistBuilder(Context context) {
			// The playlist built from this has no id or name of its own and takes ownerClassName
			// as its id.
			this(null, null);
		}

		public PlaylistBuilder(String playlistId, String playlistName) {
			this.playlistId = playlistId;
			this.playlistName = playlistName;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return withArrays(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistBuilder withArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			// The arrays are indexed together, so titles, descriptions and types need at least as
			// many entries as files. The loop stops at a cancel or a failed feed; tracks already
			// added stay, but build() then returns null.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				TrackType type = TrackType.fromString(types[i]);
				if (type == TrackType.PODCAST) {
					addFeed(files[i]);
				} else {
					tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
			}
			running = false;
			return this;
		}

		/** Returns null when cancelled or when a feed could not be read. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			// After this, isActive() reports false.
			built = true;
			return new Playlist(this);
		}

		public boolean isRunning() {
			return running;
		}

		/** Not yet built nor cancelled. */
		public boolean isActive() {
			return !built && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
			// Read once into a local because addFeed may clear the field meanwhile. Disconnecting
			// makes a blocked read on the builder's thread throw, which addFeed records as failed.
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		private void addFeed(String feedUrl) {
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(feedUrl).openConnection();
				// Published before the request so that cancel() can disconnect it.
				connection = c;
				// A cancel that arrives before this point skips the request altogether.
				if (!cancelled) {
					InputStream in = c.getInputStream();
					try {
						readFeed(in);
					} finally {
						in.close();
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// One unreadable feed fails the whole build: withArrays stops and build() returns
				// null.
				failed = true;
			} finally {
				connection = null;
				if (c != null) {
					c.disconnect();
				}
			}
		}

		private void readFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, a prefixed tag arrives under its literal name, such as
			// "itunes:author", which is what the tests below match.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			AudioItem item = null;
			String feedTitle = null;
			String feedAuthor = null;
			boolean inImage = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name)) {
						// An item with no enclosure keeps a null uri and is dropped.
						if (item.uri != null) {
							// Items take the channel title and author seen so far. If a feed puts
							// those after its items, the items get null.
							item.album = feedTitle;
							item.artist = feedAuthor;
							tracks.add(item);
						}
						item = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				} else if (event != XmlPullParser.START_TAG) {
					// Text, comments and all other non-tag events are skipped.
					continue;
				} else if ("item".equals(name)) {
					item = new AudioItem(null, null, null, TrackType.REMOTE);
				} else if ("enclosure".equals(name)) {
					if (item != null) {
						item.uri = parser.getAttributeValue(null, "url");
					}
				} else if ("image".equals(name)) {
					inImage = true;
				} else if (item == null && "itunes:image".equals(name)) {
					imageUrl = parser.getAttributeValue(null, "href");
				} else if (item == null && "itunes:category".equals(name)) {
					category = parser.getAttributeValue(null, "text");
				} else if (FEED_TEXT.contains(name)) {
					// nextText leaves the parser on the element's end tag, so the loop's next()
					// carries on after it.
					String text = parser.nextText().trim();
					if (item != null) {
						if ("title".equals(name)) {
							item.title = text;
						} else if ("description".equals(name)) {
							item.description = text;
						} else if ("pubDate".equals(name)) {
							Matcher year = YEAR.matcher(text);
							item.year = year.find() ? year.group(1) : null;
						}
					} else if (inImage) {
						if ("url".equals(name)) {
							imageUrl = text;
						}
					} else if ("title".equals(name)) {
						title = feedTitle = text;
					} else if ("description".equals(name)) {
						description = text;
					} else if ("link".equals(name)) {
						link = text;
					} else if (name.endsWith("author")) {
						author = feedAuthor = text;
					} else if ("category".equals(name)) {
						category = text;
					} else if (!"url".equals(name)) {
						date = text;
					}
				}
			}
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder. load() reads the file and
	 * its modification time; read() then makes the Playlist. A file that isn't a playlist leaves
	 * the loader in ERROR.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The file's modification time, in milliseconds since the epoch. */
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		public void load(Context context, String filename) throws IOException {
			// A loader that is already cancelled does nothing and stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			FileInputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				lastModified = context.getFileStreamPath(filename).lastModified();
				byte[] buffer = new byte[8192];
				// A cancel part-way through stops the copy, and finish() then keeps CANCELLED
				// whatever the parse below does.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// The IOException is rethrown after the state is set, so the caller sees both.
				finish(LoaderState.ERROR);
				throw e;
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.ERROR);
			}
		}

		/** Returns the loaded playlist, or null when nothing was loaded. */
		public Playlist read(Context context) throws IOException {
			// Null unless load() ended in DONE; that also covers a cancelled or failed load.
			if (json == null || state != LoaderState.DONE) {
				return null;
			}
			try {
				// A missing key reads as null, except the two modes below, which fall back to
				// SEQUENTIAL and OFF.
				PlaylistBuilder b = new PlaylistBuilder(json.optString("playlistId", null),
						json.optString("playlistName", null));
				b.folder = json.optString("folder", null);
				b.ownerClassName = json.optString("ownerClassName", null);
				// valueOf throws IllegalArgumentException for an unknown name, which is caught
				// below as not a playlist.
				b.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				b.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				b.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				b.filesPath = json.optString("filesPath", null);
				b.titlesPath = json.optString("titlesPath", null);
				b.descriptionsPath = json.optString("descriptionsPath", null);
				b.trackTypesPath = json.optString("trackTypesPath", null);
				b.title = json.optString("title", null);
				b.description = json.optString("description", null);
				b.author = json.optString("author", null);
				b.link = json.optString("link", null);
				b.imageUrl = json.optString("imageUrl", null);
				b.category = json.optString("category", null);
				b.date = json.optString("date", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
							t.getString("uri"), TrackType.valueOf(t.getString("type")));
					item.album = t.optString("album", null);
					item.artist = t.optString("artist", null);
					item.year = t.optString("year", null);
					b.tracks.add(item);
				}
				// This builder never fetched a feed and was never cancelled, so build() returns a
				// playlist here.
				return b.build();
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.ERROR;
				throw new IOException("Not a playlist", e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			// Overwrites any earlier state, so a write ends in DONE or ERROR unless it is
			// cancelled while running.
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject()
						.put("playlistId", playlist.playlistId)
						.put("playlistName", playlist.playlistName)
						.put("folder", playlist.folder)
						.put("ownerClassName", playlist.ownerClassName)
						.put("source", playlist.source != null ? playlist.source.name() : null)
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("filesPath", playlist.filesPath)
						.put("titlesPath", playlist.titlesPath)
						.put("descriptionsPath", playlist.descriptionsPath)
						.put("trackTypesPath", playlist.trackTypesPath)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("author", playlist.author)
						.put("link", playlist.link)
						.put("imageUrl", playlist.imageUrl)
						.put("category", playlist.category)
						.put("date", playlist.date);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("title", item.title)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year)
							.put("description", item.description)
							.put("uri", item.uri)
							.put("type", item.type.name()));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of the same name.
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.ERROR);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.ERROR);
				throw e;
			}
		}

		// A cancel from another thread stands.
		private void finish(LoaderState result) {
			// Only a RUNNING loader advances; a CANCELLED state set meanwhile is kept.
			if (state == LoaderState.RUNNING) {
				state = result;
			}
		}
	}
}
