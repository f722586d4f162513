package com.mivorio.dev794332.app1065329;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens Audio618694 from the launcher as a user would, with its services run in the test: the
 * intents the app starts are handed to them, and the hosts the screen's arrays name
 * (podcast.example.com, radio.example.com) are served by a server on 127.0.0.1, set as the JVM's
 * HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Audio618694Harness {

	static final String FEED = "<rss><channel><title>Example Podcast</title><author>Tester</author>"
			+ episode(1) + episode(2) + "</channel></rss>";

	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	int feedFetches;
	String statusPage = "12,1,40,100,30,128,Artist - Song";
	AudioService audioService;
	AudioCacheService cacheService;
	ActivityController<Audio618694> controller;
	Audio618694 screen;

	private static String episode(int n) {
		return "<item><title>Episode " + n + "</title><description>Part " + n + "</description>"
				+ "<enclosure url=\"http://podcast.example.com/episode" + n + ".mp3\" type=\"audio/mpeg\"/></item>";
	}

	@Before
	public void startServices() throws Exception {
		newProcess();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/feed.xml") ? FEED : path.equals("/7.html") ? statusPage : null;
			if (path.equals("/feed.xml")) {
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
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	@After
	public void stopServer() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		newProcess();
	}

	/** Clears what a process keeps in statics (receivers, the cache registry), as a new process would. */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	/** Starts the launcher, taps the screen's title and runs what that starts. */
	Audio618694 open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(launcher.getListView()).performItemClick(5);
		controller = Robolectric.buildActivity(Audio618694.class, shadowOf(launcher).getNextStartedActivity()).setup();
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
			} else if (service.equals(Audio618694_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio618694_PlaylistManager.class, intent).create().handleIntent();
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

	void tap(int id) {
		screen.findViewById(id).performClick();
		run();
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
}
