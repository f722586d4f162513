/*
 * Drives AudioCacheService the way Android would, through started intents and local broadcasts. It
 * downloads from an HttpServer on a free local port whose paths give a full body, a 404, an
 * endless stream, and a body held back until a latch opens. setUp resets each named index, creates
 * the service before the test receiver is registered, and records every AudioCache broadcast along
 * with the notification's progress figures. Started intents pile up in Robolectric's shadow until
 * runUntil hands them to cached ServiceControllers and idles the main looper until a condition
 * holds. The last test checks AudioCacheMap's least-recently-used eviction on its own.
 */
package com.mivorio.dev794332.app1065329;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache through AudioCacheService's intents, with a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix for every action and extra name, as in P + "extra.FROM_URI"; a mistyped suffix shows
	 * up only as a runUntil timeout, because the awaited broadcast never matches.
	 */
	private static final String P = "com.mivorio.dev794332.app1065329.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class name, so each service is created once and every later
	 * intent reaches that same instance; tearDown destroys them all.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The AudioCache.broadcast.* intents, and the notification's progress at each PROGRESS. */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds pairs in arrival order, the maximum first and then the current value, read from the
	 * notification each time a PROGRESS arrives.
	 */
	private final List<Integer> progress = new ArrayList<>();
	/**
	 * Holds back the /waiting.mp3 answer; a test counts it down to let that download finish, and
	 * tearDown does too so no server thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PROGRESS carries the FileDownloader prefix rather than AudioCache's, so it is told
			// apart by suffix and is never added to broadcasts.
			if (intent.getAction().endsWith("PROGRESS")) {
				Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
				progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
				progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
			} else {
				broadcasts.add(intent);
			}
		}
	};
	private HttpServer server;
	private int startId;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per exchange, so a handler waiting on the latch or writing without end doesn't
		// hold up requests to the other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", exchange -> {
			// 100000 zero bytes with 7 as the last one, so the test can tell a complete copy from
			// one cut short or padded with zeros to the right size.
			byte[] body = new byte[100000];
			body[99999] = 7;
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/missing.mp3", exchange -> {
			// A length of -1 sends the 404 with no body; the service's error message is expected
			// to name the code.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// endless until the client stops reading
		server.createContext("/endless.mp3", exchange -> {
			// A length of 0 means a chunked body with no set end, which keeps a download running
			// until it is cancelled.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (;;) {
					out.write(new byte[65536]);
					Thread.sleep(2);
				}
			} catch (IOException | InterruptedException e) {
				// client gone
			}
		});
		// answers once the test releases it
		server.createContext("/waiting.mp3", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// answer now
			}
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[3]);
			exchange.close();
		});
		server.start();
		// registerMap with null clears each index name these tests use, so entries from one test
		// don't show up in the next within the same process.
		for (String name : asList("audio_cache.dat", "Audio618684_cache.dat", "other_cache.dat")) {
			AudioCacheService.registerMap(name, null);
		}
		service(); // its receivers come first, as in the app
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (String name : asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED")) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** LocalBroadcastManager outlives the test: its receivers go. */
	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		// Counted down before the server stops, so a /waiting.mp3 handler that is still blocked
		// can return.
		release.countDown();
		server.stop(0);
	}

	private AudioCacheService service() {
		return (AudioCacheService) controller(AudioCacheService.class.getName(), null).get();
	}

	/**
	 * Builds and creates a service on first use only, and the intent passed on that first call
	 * becomes its starting intent; a class name that doesn't load fails the test.
	 */
	private ServiceController<? extends Service> controller(String className, Intent intent) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * With autoplay, both the flag and the PendingIntent the service sends once the file is stored
	 * are added.
	 */
	private void startCache(String action, String uri, PendingIntent autoplay) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri);
		if (autoplay != null) {
			intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		}
		app.startService(intent);
	}

	/** Hands each started intent to its service, as Android does, and runs the main looper until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms and fails after 20 s. Each pass first delivers every started intent
		// with a fresh start id, then runs the main looper so broadcasts and posted work reach the
		// lists.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Gives the STATUS_CHANGE values for one URI in arrival order; filtering by URI keeps the two
	 * downloads in the cancel test apart.
	 */
	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * Returns the first broadcast whose action matches exactly, or null if none has arrived yet.
	 */
	private Intent broadcast(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void downloadStoresTheFileWithProgressAndAutoplay_thenAnswersAlreadyInCache() throws Exception {
		String uri = url("/track.mp3");
		startCache("DOWNLOAD", uri, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		runUntil(() -> statuses(uri).contains("DOWNLOADED"));
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		File file = new File(service().getFilePath(uri));
		assertEquals(service().getCacheDirectory(), file.getParent());
		assertEquals(100000, file.length());
		assertEquals(7, Files.readAllBytes(file.toPath())[99999]);
		// Exactly one PROGRESS arrived, and at that moment the notification showed 100000 of
		// 100000.
		assertEquals(asList(100000, 100000), progress);
		// The autoplay PendingIntent was sent, as the first broadcast on the application.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service()).isForegroundStopped());

		// A second DOWNLOAD of a stored file is answered with ALREADY_IN_CACHE and the same path
		// rather than a new fetch.
		startCache("DOWNLOAD", uri, null);
		runUntil(() -> broadcast("ALREADY_IN_CACHE") != null);
		assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertTrue("no download, so no notification", shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void cancelEndsInCancelled_andIsCountedOnce() throws Exception {
		String endless = url("/endless.mp3");
		String waiting = url("/waiting.mp3");
		startCache("DOWNLOAD", endless, null);
		startCache("DOWNLOAD", waiting, null);
		runUntil(() -> statuses(endless).contains("DOWNLOADING"));
		// Called directly while the endless body is still being read.
		service().cancelDownload(endless);
		// the second download starts once the first has stopped
		runUntil(() -> statuses(waiting).contains("DOWNLOADING"));
		assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(endless));
		// The partial file of the cancelled download is gone, while the foreground notification
		// stays for the second download.
		assertFalse(new File(service().getFilePath(endless)).exists());
		assertFalse("the second download still shows", shadowOf(service()).isForegroundStopped());
		release.countDown();
		runUntil(() -> statuses(waiting).contains("DOWNLOADED"));
		// Only the end of the last queued download stops the foreground.
		assertTrue(shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void failedDownloadReportsItsMessageForItsUri() throws Exception {
		String uri = url("/missing.mp3");
		startCache("DOWNLOAD", uri, null);
		runUntil(() -> broadcast("ERROR") != null);
		assertEquals(uri, broadcast("ERROR").getStringExtra(P + "extra.FILE"));
		// /missing.mp3 answers 404, so the message must contain it; ERROR also appears as the
		// third status.
		assertTrue(broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
		assertTrue(shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void withCachingOffNothingIsQueuedNorShown() throws Exception {
		// commit writes at once, so the setting is already off when the service handles the start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false).commit();
		startCache("DOWNLOAD", "http://audio.example/a.mp3", null);
		// startId reaching 1 means the single DOWNLOAD intent was delivered; the next check shows
		// it started nothing further.
		runUntil(() -> startId == 1);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service().isCached("http://audio.example/a.mp3"));
		assertNull(shadowOf(service()).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String uri = "http://audio.example/a.mp3";
		// The file is placed by hand where the service looks for it and marked with setFlag, so
		// DELETE has something to remove.
		File file = new File(service().getFilePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[3]);
		service().setFlag(uri, true);
		startCache("DELETE", uri, null);
		runUntil(() -> broadcast("DELETED") != null);
		assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service().hasCachedFile(uri));
	}

	@Test
	public void savedIndexIsThereAgainAfterARestart() throws Exception {
		String uri = "http://audio.example/a.mp3";
		service().setCacheFile("audio_cache.dat");
		service().setState(uri, CacheItem.CacheState.QUEUED);
		// The playback position is kept in the item's progress field, as the check after the
		// reload shows.
		service().setPlaybackPosition(uri, 5000);
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		runUntil(() -> broadcast("SAVED") != null);

		// Removing the controller makes the next service() build a new instance, which must read
		// the index back from disk.
		services.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.registerMap("audio_cache.dat", null); // the process ends
		service().setCacheFile("audio_cache.dat");
		runUntil(() -> service().isCached(uri));
		assertEquals(CacheItem.CacheState.QUEUED, service().getCacheItem(uri).state);
		assertEquals(5000, service().getCacheItem(uri).progress);
	}

	@Test
	public void loadAndMergeFoldsAScreensIndexInOnce() throws Exception {
		String uri = "http://audio.example/a.mp3";
		File screenFile = app.getFileStreamPath("Audio618684_cache.dat");
		// The screen's own index is written as an AudioCacheMap file with one DOWNLOADED entry.
		AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		screenMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
		screenMap.save(screenFile);
		service().setCacheFile("audio_cache.dat");
		service().setState("http://audio.example/b.mp3", CacheItem.CacheState.QUEUED);
		service().loadAndMerge("Audio618684_cache.dat");
		// The merge adds a's entry, keeps b's, and deletes the screen's file.
		runUntil(() -> service().isCached(uri) && !screenFile.exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service().getCacheItem(uri).state);
		assertTrue(service().isCached("http://audio.example/b.mp3"));

		// The same file written again is not merged a second time, so no service start follows.
		screenMap.save(screenFile);
		service().loadAndMerge("Audio618684_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadFinishingUnderAnotherIndexIsRecordedThere() throws Exception {
		String uri = url("/waiting.mp3");
		// The download starts while other_cache.dat is the index, and the index changes before the
		// download finishes.
		service().setCacheFile("other_cache.dat");
		startCache("DOWNLOAD", uri, null);
		runUntil(() -> statuses(uri).contains("DOWNLOADING"));
		service().setCacheFile("audio_cache.dat");
		release.countDown();
		runUntil(() -> broadcast("DOWNLOADED") != null && shadowOf(service()).isForegroundStopped());
		AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		// The finished state is found in other_cache.dat on disk and not in the index now in use.
		saved.load(app.getFileStreamPath("other_cache.dat"));
		assertTrue(saved.hasFile(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
		assertFalse(service().isCached(uri));
	}

	@Test
	public void pastItsCapacityTheMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each removal as its uri and whether it succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
		File file = new File(map.getFilePath("a"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[3]);
		map.setFlag("a", true);
		map.setState("b", CacheItem.CacheState.QUEUED);
		// Reading a makes b the least recently used entry.
		map.getItem("a");
		// Adding c evicts b, which has no file and never reaches the listener; adding d then
		// evicts a, whose file is deleted, giving "a true".
		map.setState("c", CacheItem.CacheState.QUEUED);
		map.setState("d", CacheItem.CacheState.QUEUED);
		assertEquals(asList("a true"), deleted);
		assertFalse(file.exists());
		assertEquals(asList(false, false, true, true), asList(map.contains("a"), map.contains("b"), map.contains("c"), map.contains("d")));
	}
}
