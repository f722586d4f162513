package com.mivorio.dev794332.app1065329;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens Audio618691 from the launcher as a user would, with its services run in the test: the
 * intents the app starts are handed to them, and the hosts the screen's arrays name
 * (podcast.example.com: the feed and its episodes; radio.example.com: the status page) are served by a server on 127.0.0.1, set as the JVM's
 * HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Audio618691Harness {

	static final String FEED = "<rss><channel><title>Example Talk</title><author>Tester</author>"
			+ episode(1) + episode(2) + "</channel></rss>";

	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	int feedFetches;
	String feed = FEED;
	String statusPage = "7,1,20,50,15,64,Band - Tune";
	ServiceController<AudioService> player;
	ServiceController<AudioCacheService> cache;
	AudioService audioService;
	AudioCacheService cacheService;
	ActivityController<Audio618691> controller;
	Audio618691 screen;

	private static String episode(int n) {
		return "<item><title>Episode " + n + "</title><description>Talk " + n + "</description>"
				+ "<enclosure url=\"http://podcast.example.com/talk" + n + ".mp3\" type=\"audio/mpeg\"/></item>";
	}

	@Before
	public void startServices() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/talk.xml") ? feed : path.equals("/7.html") ? statusPage
					: path.endsWith(".mp3") ? "an episode's audio" : null;
			if (path.equals("/talk.xml")) {
				feedFetches++;
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audioService = (player = Robolectric.buildService(AudioService.class).create()).get();
		cacheService = (cache = Robolectric.buildService(AudioCacheService.class).create()).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/**
	 * Closes the screen and the services: LocalBroadcastManager outlives a test, and so would their
	 * receivers.
	 */
	@After
	public void stopServer() {
		if (controller != null && !screen.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		player.destroy();
		cache.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** Starts the launcher, taps the screen's title and runs what that starts. */
	Audio618691 open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ListView titles = launcher.getListView();
		for (int i = 0; i < titles.getCount(); i++) {
			if (titles.getItemAtPosition(i).equals(app.getString(R.string.Audio618691_activity_title))) {
				shadowOf(titles).performItemClick(i);
			}
		}
		controller = Robolectric.buildActivity(Audio618691.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		run();
		return screen;
	}

	/** Hands each intent the app started to its service, until nothing is left to do. */
	void run() {
		for (Intent intent; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null) {
				return;
			}
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (service.equals(Audio618691_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio618691_PlaylistManager.class, intent).create().handleIntent();
			} else if (service.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			}
		}
	}

	/** Lets time pass on the main thread. */
	void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String title(int position) {
		return ((TextView) row(position).findViewById(R.id.audio_title)).getText().toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The toolbar's menu, as the screen built and prepared it. */
	Menu menu() {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Long-presses the row and picks the context menu's entry with that label. */
	void contextMenu(int position, int label) {
		row(position).performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(app.getString(label))) {
				shadowOf(entries).performItemClick(i);
			}
		}
		run();
	}

	void tap(int id) {
		screen.findViewById(id).performClick();
		run();
	}
}
