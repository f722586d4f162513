/*
 * Tests Playlist, its builder and loader, and AudioItem parcelling against a local HTTP server
 * that is started fresh before each test on a free port. The /feed.xml context always returns
 * FEED. The /slow.xml context counts down `requested`, then holds the connection until `release`
 * is counted down or ten seconds pass, so a test can catch a fetch while it is still running.
 * stop() counts `release` down before stopping the server, so a handler that is still blocked
 * returns at once. The navigation and shuffle tests build playlists of bundled entries only and
 * never touch the network.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.mivorio.dev794332.app1065329.AudioItem.TrackType;
import com.mivorio.dev794332.app1065329.Playlist.AdvanceMode;
import com.mivorio.dev794332.app1065329.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app1065329.Playlist.RepeatMode;
import com.mivorio.dev794332.app1065329.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist: feed expansion, the JSON file, and the navigation rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Three items, the middle one with no enclosure. The expansion test expects that item to be
	 * dropped, so the feed yields two episodes. The channel's fields are expected on the
	 * playlist's title, description, author, link, imageUrl, category and date.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Show</title><link>http://show.example/</link><description>About</description>"
			+ "<itunes:author>Host</itunes:author><category>Music</category><lastBuildDate>Mon, 01 Jan 2024 00:00:00 GMT</lastBuildDate>"
			+ "<image><url>http://show.example/a.png</url><title>Logo</title></image>"
			+ "<item><title>One</title><description>First</description><pubDate>Sun, 31 Dec 2023 10:00:00 GMT</pubDate>"
			+ "<enclosure url=\"http://show.example/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Two</title><description>Second</description><enclosure url=\"http://show.example/2.mp3\"/></item>"
			+ "</channel></rss>";

	private HttpServer server;
	/**
	 * Counted down by the slow handler once its request arrives, so the cancel test knows the
	 * fetch is under way before it checks isRunning and cancels.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Keeps the slow handler open. Counting it down in stop() ends the handler even when a test
	 * never releases it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		// Port 0 asks the system for any free port, which url() reads back; a backlog of 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			// Sends an exact Content-Length, so the client reads the whole document and then sees
			// the end of the body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow.xml", exchange -> {
			requested.countDown();
			try {
				// The wait is bounded, so a test that never releases cannot keep the server thread
				// blocked for good.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			// No headers are ever sent; the exchange is simply closed.
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Released before stopping, so stop(0) does not have to outwait a blocked slow handler.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds from four parallel arrays, one entry per index: a bundled file, the given feed URL
	 * typed "podcast" with empty strings in the two middle arrays, and a stream.
	 */
	private Playlist expand(String feed) {
		return new PlaylistBuilder("id", "name").withArrays(
				new String[] {"a.mp3", feed, "http://radio.example/live"},
				new String[] {"A", "", "Radio"},
				new String[] {"a", "", "live"},
				new String[] {"asset", "podcast", "stream"}).build();
	}

	@Test
	public void expandsFeedIntoEpisodesAndPassesOtherEntriesThrough() {
		Playlist playlist = expand(url("/feed.xml"));
		// Three entries with the feed replaced by its two usable items gives 1 + 2 + 1 = 4, so the
		// stream moves to index 3.
		assertEquals(4, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("Radio", playlist.getItem(3).title);
		assertTrue(playlist.getItem(3).type.isLiveStream());
		AudioItem one = playlist.getItem(1);
		assertEquals("http://show.example/1.mp3", one.uri);
		assertEquals("One", one.title);
		assertEquals("First", one.description);
		// An episode is expected typed REMOTE, with album and artist taken from the channel title
		// and author, and the year taken from the item's publication date.
		assertEquals(TrackType.REMOTE, one.type);
		assertEquals("Show", one.album);
		assertEquals("Host", one.artist);
		assertEquals("2023", one.year);
		// The second episode has no publication date and no type attribute on its enclosure, yet
		// it is still expected as an item.
		assertEquals("http://show.example/2.mp3", playlist.getItem(2).uri);
		assertEquals("Show", playlist.title);
		assertEquals("About", playlist.description);
		assertEquals("Host", playlist.author);
		assertEquals("http://show.example/", playlist.link);
		assertEquals("http://show.example/a.png", playlist.imageUrl);
		assertEquals("Music", playlist.category);
		assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", playlist.date);
	}

	@Test
	public void unreachableFeedBuildsNothing() {
		// The feed path answers 404. The whole build is expected to give null, not a playlist that
		// merely skips the entry.
		assertNull(expand(url("/missing.xml")));
	}

	@Test
	public void cancelStopsAFetchInProgress() throws Exception {
		PlaylistBuilder builder = new PlaylistBuilder("id", "name");
		// withArrays blocks on the fetch, so it runs on a worker thread while the test thread
		// cancels.
		Thread worker = new Thread(() -> builder.withArrays(new String[] {url("/slow.xml")},
				new String[] {""}, new String[] {""}, new String[] {"podcast"}));
		worker.start();
		// Waiting for the server to see the request makes sure isRunning is checked while the
		// fetch is blocked, not before it starts.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertTrue(builder.isRunning());
		builder.cancel();
		// The join is bounded, so a cancel that fails to end the fetch shows up as a failed
		// assertion instead of a hung test.
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertTrue(builder.isCancelled());
		assertNull(builder.build());
	}

	@Test
	public void loaderWritesAndReadsBackEveryField() throws Exception {
		// The context constructor leaves folder, source, modes, owner and the four path fields for
		// the test to set directly before withArrays.
		PlaylistBuilder b = new PlaylistBuilder(context);
		b.folder = "Audio618684/playlist_0";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = ShuffleMode.SHUFFLE;
		b.repeatMode = RepeatMode.ALL_TRACKS;
		b.ownerClassName = "Owner";
		b.filesPath = "f";
		b.titlesPath = "t";
		b.descriptionsPath = "d";
		b.trackTypesPath = "y";
		Playlist written = b.withArrays(new String[] {url("/feed.xml")}, new String[] {""},
				new String[] {""}, new String[] {"podcast"}).build();
		// Writes to the app's private files under "p.json"; a new loader then loads the file and
		// reads it back.
		new Playlist.PlaylistLoader(written).write(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		// The loader is expected to record the file's modification time while loading.
		assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.lastModified);
		Playlist read = loader.read(context);
		// The read playlist's playlistId is expected to equal the ownerClassName set on the
		// builder.
		assertEquals("Owner", read.playlistId);
		assertTrue(read.isSamePlaylist(written));
		// Compares every public non-static field by reflection, so any such field that does not
		// survive the JSON file fails under its own name. Array fields are skipped because
		// assertEquals on arrays compares references.
		for (java.lang.reflect.Field field : Playlist.class.getFields()) {
			if (!field.getType().isArray() && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				assertEquals(field.getName(), field.get(written), field.get(read));
			}
		}
		// The same reflective check, applied to the first item's public instance fields.
		for (java.lang.reflect.Field field : AudioItem.class.getFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				assertEquals(field.getName(), field.get(written.getItem(0)), field.get(read.getItem(0)));
			}
		}
	}

	@Test
	public void loaderReportsMissingAndBrokenFiles() throws Exception {
		try {
			new Playlist.PlaylistLoader().load(context, "none.json");
			// Reached only if load returns normally, which turns a missing exception into a
			// failure.
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// Writes content that is not JSON. load is expected not to throw, but to set hasError
			// and make read give null.
			out.write("<html>".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		assertTrue(loader.hasError());
		assertNull(loader.read(context));
	}

	/**
	 * count bundled entries named "0.mp3", "1.mp3", …; the same array fills the first three
	 * arrays, so no network is involved.
	 */
	private Playlist tracks(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = i + ".mp3";
			types[i] = "asset";
		}
		return new PlaylistBuilder("id", "name").withArrays(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		Playlist p = tracks(3);
		// Indexes outside 0..size-1 give null, and a new playlist has no current item until it is
		// navigated.
		assertNull(p.getItem(3));
		assertNull(p.getItem(-1));
		assertNull(p.getCurrentItem());
		// With no current track, a manual next lands on 0; previous at 0 stays at 0 when repeat is
		// off.
		p.next(AdvanceMode.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// Repeat off: a manual next at the last track stays there, while an automatic next at the
		// end stops with index -1.
		p.next(AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.next(AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		p.next(AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK keeps index 2 for both automatic and manual advances.
		p.repeatMode = RepeatMode.ONE_TRACK;
		p.next(AdvanceMode.AUTOMATIC);
		assertEquals(2, p.getCurrentIndex());
		p.next(AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
		Playlist p = tracks(20);
		// An unshuffled twin that serves as the reference for storage order.
		Playlist copy = tracks(20);
		p.setCurrentIndex(5);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffle();
		// Shuffle is expected to change the play order while leaving each index's URI where it
		// was, as the loop below checks.
		assertFalse(p.hasSameOrder(copy));
		for (int i = 0; i < 20; i++) {
			assertEquals(copy.getItemUri(i), p.getItemUri(i));
		}
		Set<Integer> played = new HashSet<>();
		// The start plus 19 automatic advances must visit 20 distinct indexes, so each track plays
		// exactly once.
		played.add(p.getCurrentIndex());
		for (int i = 1; i < 20; i++) {
			p.next(AdvanceMode.AUTOMATIC);
			played.add(p.getCurrentIndex());
		}
		assertEquals(20, played.size());
		// After the last shuffled track, an automatic next stops with -1. A manual next then
		// returns to 5, the track the shuffle started from.
		p.next(AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());
		p.next(AdvanceMode.MANUAL);
		assertEquals(5, p.getCurrentIndex());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("T", "D", "http://radio.example/live", TrackType.STREAM);
		item.year = "2024";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Writing leaves the parcel positioned at its end, so it is rewound before CREATOR reads.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// areSame is backed by separate checks of year and type, which the test also wants
		// preserved.
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("2024", copy.year);
		assertTrue(copy.type.isLiveStream());
	}
}
