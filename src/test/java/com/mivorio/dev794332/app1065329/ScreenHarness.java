/*
 * Base for the per-screen test classes. A subclass passes its screen class, and its tests call
 * open(), then drive the screen with play, contextMenu, tap, leave and comeBack, and read the
 * results through row, title, text, info and menu. Each driving step ends in run(), which idles
 * the main looper and hands every started service intent to an in-test service, so background work
 * finishes before the next assertion. startServices builds the two bound services once per test
 * and registers their binders, so the screen binds to the same instances the tests inspect. The
 * shared job methods at the end are whole test bodies that a subclass calls with its stream's
 * expected title.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens one of the seven Audio6186xx screens from the launcher as a user would, with its services
 * run in the test: the intents the app starts are handed to them, and the hosts the screens' arrays
 * name (podcast.example.com: the feed and its episodes; radio.example.com: the status page) are
 * served by a server on 127.0.0.1, set as the JVM's HTTP proxy. Before and after each test it clears
 * what a process keeps in statics; after it, it closes the screen and destroys the services, whose
 * receivers would otherwise answer a later test's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenHarness<S extends MivorioActivity> {

	static final String P = "com.mivorio.dev794332.app1065329.";
	static final String EPISODE_1 = "http://podcast.example.com/episode1.mp3";
	static final String EPISODE_2 = "http://podcast.example.com/episode2.mp3";
	static final String EPISODE_AUDIO = "an episode's audio";
	/**
	 * Fields in the order TrackInfoTasksTest reads them: current listeners 12, status 1, peak 40,
	 * max 100, unique 30, bitrate 128, then the song title.
	 */
	static final String STATUS = "12,1,40,100,30,128,Artist - Song";
	/**
	 * Two items whose enclosure URLs equal EPISODE_1 and EPISODE_2.
	 */
	static final String FEED = "<rss><channel><title>Example Podcast</title><author>Tester</author>"
			+ episode(1) + episode(2) + "</channel></rss>";
	/**
	 * Passed back to onRequestPermissionsResult as the permission that was answered.
	 */
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	final Application app = RuntimeEnvironment.getApplication();
	final Class<? extends S> type;
	/**
	 * The screen's own playlist manager, loaded by name. run() runs it as an IntentService, and
	 * newProcess clears its static currentPlaylist.
	 */
	final Class<?> manager;
	/** Every intent the app started, in order. */
	final List<Intent> started = new ArrayList<>();
	HttpServer server;
	/**
	 * Counts requests for any .xml path, so tests can tell whether the feed was fetched again.
	 */
	int feedFetches;
	/**
	 * The handler reads feed and statusPage at request time, so a test that changes them between
	 * steps changes the next response. A null statusPage answers 404.
	 */
	String feed = FEED;
	String statusPage = STATUS;
	/**
	 * The controllers are kept to destroy the services after the test; audioService and
	 * cacheService are the instances run() and the tests call directly.
	 */
	ServiceController<AudioService> player;
	ServiceController<AudioCacheService> cache;
	AudioService audioService;
	AudioCacheService cacheService;
	ActivityController<? extends S> controller;
	S screen;

	/** The screen, and its PlaylistManager, named after it. */
	ScreenHarness(Class<? extends S> type) {
		this.type = type;
		// Uses the screen's class loader and the name "<screen class>_PlaylistManager".
		manager = ReflectionHelpers.loadClass(type.getClassLoader(), type.getName() + "_PlaylistManager");
	}

	private static String episode(int n) {
		return "<item><title>Episode " + n + "</title><description>Part " + n + "</description>"
				+ "<enclosure url=\"http://podcast.example.com/episode" + n + ".mp3\" type=\"audio/mpeg\"/></item>";
	}

	@Before
	public void startServices() throws Exception {
		newProcess();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context catches every path, because proxied requests arrive here. getPath drops
		// the host, so a podcast.example.com .xml URL matches as its path alone. Any .xml gives
		// the feed, exactly /7.html gives the status page, any .mp3 gives EPISODE_AUDIO, and
		// anything else gets a 404.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.endsWith(".xml") ? feed : path.equals("/7.html") ? statusPage
					: path.endsWith(".mp3") ? EPISODE_AUDIO : null;
			if (path.endsWith(".xml")) {
				feedFetches++;
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, which covers the 404 case.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The standard http.proxyHost and http.proxyPort properties send plain HTTP connections
		// through this server, so the example hosts are never resolved.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

		// AsyncTask work runs inline on the thread that executes it, so a task finishes within the
		// step that started it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 60000 ms duration and no preparation delay, so playback can
		// start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Only created, not started: onStartCommand is called later by run() for each intent.
		audioService = (player = Robolectric.buildService(AudioService.class).create()).get();
		cacheService = (cache = Robolectric.buildService(AudioCacheService.class).create()).get();
		// Binding to AudioService by component, or to AudioCacheService by intent, now hands back
		// these instances' binders.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	@After
	public void stopAll() {
		if (controller != null) {
			// A test that never opened a screen leaves controller null.
			controller.close();
		}
		// Destroyed so their receivers stop answering broadcasts sent in later tests.
		player.destroy();
		cache.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		// Cleared again so the statics are not carried into another test class.
		newProcess();
	}

	/**
	 * Clears what a process keeps in statics (receivers, the cache registry, the manager's list), as
	 * a new process would.
	 */
	private void newProcess() {
		// mInstance is LocalBroadcastManager's singleton field. Nulling it makes the next
		// getInstance build a manager with no receivers left from earlier tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
	}

	/** Starts the launcher, taps the screen's title and runs what that starts. */
	S open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		List<String> screens = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes));
		// The screen is found by its class name's position in audio_screen_classes, which must
		// match the launcher list's rows.
		shadowOf(launcher.getListView()).performItemClick(screens.indexOf(type.getName()));
		// setup() takes the screen from creation through resume, started with the intent the
		// launcher's click produced.
		controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		// Runs the services the screen starts while it is being created.
		run();
		return screen;
	}

	/** Hands each intent the app started to its service, until nothing is left to do. */
	void run() {
		for (Intent intent; ; ) {
			// Idling first lets handlers posted by the previous service call run, and those may
			// start more services. The loop returns only when an idle leaves no intent pending.
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null) {
				return;
			}
			started.add(intent);
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				// Flags 0 and start id 1 on every call.
				audioService.onStartCommand(intent, 0, 1);
			} else if (service.equals(manager.getName())) {
				// Each intent gets a new IntentService instance, created and handled synchronously
				// on the test thread.
				Robolectric.buildIntentService(manager.asSubclass(IntentService.class), intent)
						.create().handleIntent();
			} else if (service.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			} else if (service.equals(AudioCacheLoader.class.getName())) {
				// Intents for any other component are recorded in started but not run.
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
			}
		}
	}

	/** Lets time pass on the main thread. */
	void wait(int millis) {
		// Advances the main looper's clock by millis, running the messages that fall due, then
		// runs any services they start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	/** Taps the row and runs what that starts. */
	void play(int position) {
		row(position).performClick();
		run();
	}

	/** Leaves the screen for another, as far as its stop. */
	void leave() {
		// Stops without destroying, so comeBack can restart the same activity.
		controller.pause().stop();
	}

	/** Comes back to the screen that was left. */
	void comeBack() {
		controller.restart().start().resume();
		run();
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A fixed 480×800 measure and layout makes the RecyclerView create view holders. Only rows
		// that fit in that area can be found by row().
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

	/** The text of the latest dialog's view, or null where that view isn't shown. */
	String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// GONE and INVISIBLE both give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The toolbar's menu, as the screen built and prepared it. */
	Menu menu() {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// Called directly, so the items' visibility and state match what the screen would prepare
		// before showing them.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Long-presses the row and picks the context menu's entry with that label. */
	void contextMenu(int position, int label) {
		row(position).performLongClick();
		// The context menu appears as an AlertDialog whose list entries are MenuItems. Every entry
		// whose title equals the label string is clicked.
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

	/** Sets whether the app may write the system settings, as the user does in Settings. */
	void writeSettings(boolean allowed) {
		// MODE_ERRORED stands for a refusal; MODE_ALLOWED grants the permission.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Asked to let the app modify system settings, the user goes to Settings, allows it or not, and comes back. */
	void answerWriteSettings(boolean allowed) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Runs whatever the positive button started before the Settings intent is inspected.
		run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(allowed);
		// The result code follows the answer, after the app op is set, so the screen sees the new
		// permission state when it handles the result.
		shadowOf(screen).receiveResult(settings, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	// The steps of jobs that some of the screens' tests share

	/** A status page that can't be had ends the wait with a toast; that stream isn't asked again. */
	void failedFetchGivesTheToast(String radio) {
		// A null page makes the server answer 404 for the status page, which the screen is
		// expected to report with the toast and no dialog with id 3.
		statusPage = null;
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		// Even with a good page served again, the dialog shows the title without the status
		// section, which is how the test sees that no second fetch was made.
		statusPage = STATUS;
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals(radio, info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
	}

	/** A status line that can't be read shows the stream's item alone, and that stream isn't asked again. */
	void unreadableStatusShowsTheItemAlone(String radio) {
		// A page served with 200 whose body has no status fields.
		statusPage = "not a status line";
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals(radio, info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		statusPage = STATUS;
		// Dismissed before the second long-press so info() reads the dialog that press opens.
		ShadowDialog.getLatestDialog().dismiss();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals(radio, info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
	}

	/** Settings refused, nothing is asked further; storage refused, nothing starts. */
	void deniedPermissionStartsNothing() {
		// Storage is mounted, so only the permission answers decide the outcome.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(false);
		open();
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		// With settings refused, the screen must not go on to request the storage permission.
		answerWriteSettings(false);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		writeSettings(true);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// Denying storage is expected to start no service and to leave the default alarm sound
		// unset.
		screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Back on the screen, the bound cache marks the track that plays, and not the other. */
	void theCacheMarksThePlayingTrackOnReturn(String playing, String other) {
		// Plays the first row, then stops and restarts the screen, so the check runs after the
		// screen has bound the cache again.
		play(0);
		leave();
		comeBack();
		assertEquals(CacheItem.CacheState.PLAYING, cacheService.getCacheItem(playing).state);
		assertEquals(CacheItem.CacheState.NONE, cacheService.getCacheItem(other).state);
	}
}
