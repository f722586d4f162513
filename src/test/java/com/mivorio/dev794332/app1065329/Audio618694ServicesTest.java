package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs the screen hands to the services: track info, ringtones, the playlist manager's load,
 * expansion and save, and the download cache.
 */
public class Audio618694ServicesTest extends Audio618694Harness {

	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTags() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd("Audio618694/playlist_5/tone_784.wav");
		// Robolectric tells file descriptors apart only by object; the screen opens just one file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled@" + offset);
		DataSource source = DataSource.toDataSource("bundled@" + file.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		open();
		choose(1, "Track info");
		// The file has no title tag, so the list's title stands
		assertEquals("Tone G", dialogText(R.id.title_text));
		assertEquals("Tester", dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.album_text));
		assertEquals("2016", dialogText(R.id.year_text));
		assertEquals("A bundled tone of 784 Hz", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() {
		open();
		choose(2, "Track info");
		assertEquals("Example Radio\n\nArtist - Song", dialogText(R.id.title_text));
		assertEquals("Status: on the air\nListeners: 12 (30 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
		assertNull(dialogText(R.id.artist_text));

	}

	@Test
	public void trackInfoOfAStreamWithoutStatusShowsItsTitle() {
		statusPage = "Not a status line";
		open();
		choose(2, "Track info");
		assertEquals("Example Radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void tracksBecomeTheRingtoneNotificationAndAlarmSounds() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();

		// The first time, the user is asked to let the app modify system settings, then for storage
		choose(0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		choose(1, "Set as notification sound");
		choose(0, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void theFeedIsExpandedSavedThenLoadedAndRefreshed() {
		open();
		assertEquals(1, feedFetches);
		assertEquals("Episode 1", title(3));
		assertEquals(PlaylistStatus.SAVED, Audio618694_PlaylistManager.getStatus(screen));
		assertTrue(new File(app.getFilesDir(), "Audio618694_playlist.json").exists());
		controller.pause().stop().destroy();

		// Opened again, the saved list is loaded, not fetched
		open();
		assertEquals(1, feedFetches);
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Episode 2", title(4));

		// Refresh fetches the feed again, with the spinner while it runs
		MenuItem refresh = menu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		run();
		assertEquals(2, feedFetches);
		assertNull(refresh.getActionView());
	}

	/** Coming back to the screen binds the cache again, and its refresh clears a stale mark. */
	@Test
	public void theCacheIsBoundWhileTheScreenIsShownAndRefreshedOnReturn() {
		open();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		String episode = "http://podcast.example.com/episode1.mp3";
		cacheService.setState(episode, CacheItem.CacheState.PLAYING);
		controller.pause().stop();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

		controller.restart().start().resume();
		run();
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(CacheItem.CacheState.STOPPED, cacheService.getCacheItem(episode).state);
	}
}
