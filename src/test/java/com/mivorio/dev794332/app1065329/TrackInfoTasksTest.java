/*
 * Runs MetadataTask and AssetInfoTask directly. Each task is executed and get() waits for its
 * background work; idling the main looper then delivers the listener callback, which stores the
 * result in a field the test asserts. Status fetches go to a local server made for each call, and
 * stopServer runs after every test and also between the two fetches of the failure test.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info fetches: a bundled file's tags and a live stream's Shoutcast status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	private HttpServer server;
	/**
	 * The callbacks' results. JUnit makes a new instance for each test, so these start out null or
	 * 0.
	 */
	private StreamInfo streamInfo;
	private String errorUrl;
	private int errorCode;
	private TrackInfo trackInfo;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves page as /7.html on 127.0.0.1 (404 for a null page) and gives a stream URL there. */
	private String serve(final String page) throws Exception {
		// Every call makes a new server on a free port, so the previous one must be stopped first.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// Answers 200 only for /7.html with a non-null page; any other path or a null page
			// gets 404, and an empty body is sent as length -1.
			exchange.sendResponseHeaders(page != null && exchange.getRequestURI().getPath().equals("/7.html")
					? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream URL's path is "/;stream.mp3". The status test passes only if the task reads
		// /7.html on the same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void fetchStatus(String url) throws Exception {
		MetadataTask task = new MetadataTask(new MetadataTask.Listener() {
			@Override
			public void onMetadata(StreamInfo info) {
				streamInfo = info;
			}

			@Override
			public void onError(String url, int code) {
				errorUrl = url;
				errorCode = code;
			}
		});
		// get() returns once the background work is done, but the listener runs on the main
		// thread, so the looper is idled to deliver it.
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusIsReadFromItsStatusPage() throws Exception {
		// The status line sits inside HTML. The expected title has the entity decoded and keeps
		// its comma, so text after the sixth comma stays one field: "Artist &amp; Band - Song,
		// Part 2" becomes "Artist & Band - Song, Part 2".
		fetchStatus(serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,40,100,30,128,Artist &amp; Band - Song, Part 2</body></html>"));
		assertEquals(12, streamInfo.currentListeners);
		assertEquals(1, streamInfo.status);
		assertEquals(40, streamInfo.peakListeners);
		assertEquals(100, streamInfo.maxListeners);
		assertEquals(30, streamInfo.uniqueListeners);
		assertEquals(128, streamInfo.bitrate);
		assertEquals("Artist & Band - Song, Part 2", streamInfo.getSongTitle());
	}

	/** The stream's own URL comes back, as the screens remember it in lastBadHtml. */
	@Test
	public void failedFetchReportsTheStreamUrlWithItsErrorCode() throws Exception {
		String url = serve(null);
		fetchStatus(url);
		assertEquals(url, errorUrl);
		// A 404 is expected as code -1, and a page without a status line as -3. Both report the
		// stream URL as given.
		assertEquals(-1, errorCode);
		// Stops the first server before serve makes the second.
		stopServer();

		url = serve("<html><body>Not a status line</body></html>");
		fetchStatus(url);
		assertEquals(url, errorUrl);
		assertEquals(-3, errorCode);
		// streamInfo is never set, since onMetadata was not called for either failure.
		assertNull(streamInfo);
	}

	@Test
	public void tagsOfABundledFileAreRead() throws Exception {
		String folder = "Audio618684/playlist_0";
		String path = folder + "/" + RuntimeEnvironment.getApplication().getAssets().list(folder)[0];
		AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(path);
		// Robolectric tells file descriptors apart only by object; this test opens just one file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled@" + offset);
		// The key matches what the transform yields for this descriptor's start offset, so
		// metadata added for it is found when the task opens the same descriptor.
		DataSource source = DataSource.toDataSource("bundled@" + descriptor.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

		// The lambda is the task's listener; it receives the tags read from the descriptor.
		new AssetInfoTask(info -> trackInfo = info).execute(descriptor).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tone", trackInfo.title);
		assertEquals("Tester", trackInfo.artist);
		assertEquals("Tones", trackInfo.album);
		assertEquals("2016", trackInfo.year);
	}
}
