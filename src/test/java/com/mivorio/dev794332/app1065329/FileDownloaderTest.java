/*
 * Exercises the FileDownloader service against a local HttpServer that serves a 3 MiB patterned
 * body, with a different status, content type or pace on each path. Downloads start through a
 * ServiceController with intents that name the source URL, the target path, the Accept header and
 * the MIME types to reject. The receiver stores each broadcast's short action name in actions and
 * the intent itself in received, so both lists share the same indexes. Downloads run off the main
 * thread, so await keeps idling the main looper until enough broadcasts arrive. The release latch
 * holds back the second half of the slow response.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** FileDownloader and its UrlDownloader against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String P = "com.mivorio.dev794332.app1065329.";
	private static final int MIB = 1024 * 1024;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Strips the prefix so actions holds short names such as "PROGRESS", which the
			// assertions compare against.
			actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
			received.add(intent);
		}
	};
	/**
	 * Blocks the slow handler until it is counted down. tearDown also counts it down, so a server
	 * thread never stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * At 3 MiB the body is one 2 MiB chunk plus a shorter 1 MiB chunk, which gives two PROGRESS
	 * broadcasts.
	 */
	private final byte[] body = new byte[3 * MIB];
	/**
	 * Written on the server thread from the most recent request's Accept header.
	 */
	private String acceptHeader;
	private HttpServer server;
	private ServiceController<FileDownloader> controller;
	/**
	 * Incremented before each command, so every start gets its own start id, beginning at 1.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		// The byte cast keeps the low 8 bits, so the content varies from byte to byte; for example
		// i = 9 gives 279, stored as 23.
		for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
		// Port 0 makes the system choose a free port, which download reads back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> send(exchange, 200, "audio/mpeg", false));
		server.createContext("/page", exchange -> send(exchange, 200, "text/html; charset=utf-8", false));
		server.createContext("/missing", exchange -> send(exchange, 404, "audio/mpeg", false));
		server.createContext("/slow.mp3", exchange -> send(exchange, 200, "audio/mpeg", true));
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Only onCreate runs here; each test delivers its commands through start.
		controller = Robolectric.buildService(FileDownloader.class).create();
	}

	@After
	public void tearDown() {
		// The latch is released before the server stops, so a slow handler still waiting can
		// finish.
		release.countDown();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		controller.destroy();
		server.stop(0);
	}

	// The slow response sends its body twice, the second time only after the test releases it.
	private void send(HttpExchange exchange, int status, String type, boolean slow) throws IOException {
		acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, slow ? 2L * body.length : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
			out.flush();
			if (slow) {
				release.await();
				out.write(body);
			}
		} catch (IOException | InterruptedException e) {
			// The client stopped reading.
		}
	}

	/**
	 * OVERWRITE is false and text/html is the only rejected type, which the /page response
	 * triggers.
	 */
	private Intent download(String path, File to) {
		return new Intent(context, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path)
				.putExtra(P + "extra.TO_PATH", to.getPath())
				.putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
				.putExtra(P + "extra.OVERWRITE", false)
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
	}

	private void start(Intent intent) {
		// withIntent sets the intent that startCommand then delivers with flags 0 and the next
		// start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Polls up to 2000 times with 5 ms sleeps, about 10 s. Each round idles the main looper so
	 * that broadcasts posted from the worker get delivered. It returns the latest intent for the
	 * action, found by index because actions and received stay aligned.
	 */
	private Intent await(String action, int count) throws InterruptedException {
		for (int i = 0; i < 2000 && Collections.frequency(actions, action) < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(action + " in " + actions, Collections.frequency(actions, action) >= count);
		return received.get(actions.lastIndexOf(action));
	}

	@Test
	public void downloadEndsInDownloadedWithTheFilesBytesAndProgressOnTheWay() throws Exception {
		File to = new File(context.getCacheDir(), "track.mp3");
		start(download("/track.mp3", to));

		Intent done = await("DOWNLOADED", 1);
		assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(to.toPath()));
		assertEquals("audio/*", acceptHeader);
		// One PROGRESS after each 2 MiB chunk and one after the last, shorter chunk.
		assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED]", actions.toString());
		// The first PROGRESS comes after the first full chunk, so it reports at least 2 MiB.
		assertTrue(received.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2L * MIB);
		// The second PROGRESS comes after the last chunk, so it reports the whole 3 MiB as both
		// progress and total.
		assertEquals(body.length, received.get(2).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(body.length, received.get(2).getLongExtra(P + "extra.TOTAL_BYTES", 0));
	}

	@Test
	public void unwantedContentTypeAndHttpErrorEndInErrorWithoutAFile() throws Exception {
		File page = new File(context.getCacheDir(), "page.mp3");
		start(download("/page", page));
		// The error message names the rejected content type.
		assertTrue(await("ERROR", 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

		File missing = new File(context.getCacheDir(), "missing.mp3");
		start(download("/missing", missing));
		// Waits for the second ERROR, and the status code must appear in its message.
		assertTrue(await("ERROR", 2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertFalse(actions.contains("DOWNLOADED"));
		// Neither failed download leaves a file at its target path.
		assertFalse(page.exists() || missing.exists());
	}

	@Test
	public void missingParametersEndInError() throws Exception {
		Intent noPath = download("/track.mp3", context.getCacheDir());
		// Without a target path the command fails before any download starts, so no DOWNLOADING is
		// sent.
		noPath.removeExtra(P + "extra.TO_PATH");
		start(noPath);
		assertEquals(context.getString(R.string.error_invalid_parameters),
				await("ERROR", 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(actions.contains("DOWNLOADING"));
	}

	@Test
	public void cancelStopsTheRunningDownloadOnceAndTheQueueGoesOn() throws Exception {
		File slow = new File(context.getCacheDir(), "slow.mp3");
		Intent running = download("/slow.mp3", slow);
		start(running);
		// After the first PROGRESS the slow response has sent 3 MiB and is blocked on the latch,
		// so the download is still running when the cancel arrives.
		await("PROGRESS", 1);
		// The cancel picks its download by the same FROM_URI and carries the current time as
		// TIMESTAMP.
		start(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", running.getStringExtra(P + "extra.FROM_URI"))
				.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
		start(download("/track.mp3", new File(context.getCacheDir(), "next.mp3")));
		// The latch is released only after the cancel and the next download are queued, letting
		// the slow handler finish while the service moves on.
		release.countDown();

		assertEquals(running.getStringExtra(P + "extra.FROM_URI"), await("CANCELLED", 1).getStringExtra(P + "extra.FROM_URI"));
		await("DOWNLOADED", 1);
		// Exactly one CANCELLED and no ERROR, even though the cancelled stream is cut off
		// mid-body.
		assertEquals(1, Collections.frequency(actions, "CANCELLED"));
		assertFalse(actions.toString(), actions.contains("ERROR"));
		assertFalse(slow.exists());
	}
}
