package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The row's context menu: Track info, and a track as ringtone, notification sound or alarm. */
public class Audio618695TrackInfoTest extends Audio618695Harness {

	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Sets whether the app may write the system settings, as the user does in Settings. */
	private void writeSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTags() throws Exception {
		long offset = app.getAssets().openFd("Audio618695/playlist_6/tone_587.wav").getStartOffset();
		// Robolectric tells file descriptors apart only by object: the test names them by offset.
		DataSource.setFileDescriptorTransform((fd, start) -> "bundled@" + start);
		DataSource tone = DataSource.toDataSource("bundled@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Tone D", info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertEquals("Tones", info(R.id.album_text));
		assertEquals("2016", info(R.id.year_text));
		assertEquals("A bundled tone of 587 Hz", info(R.id.description_text));
		assertNull(screen.pendingTrackInfoItem);
	}

	@Test
	public void aLiveStreamShowsItsStatusFromItsServer() {
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Example Radio\n\nArtist - Song", info(R.id.title_text));
		assertEquals("Status: on the air\nListeners: 12 (30 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s", info(R.id.shoutcast_text));
	}

	/** The stream that failed is not asked again: its item alone is shown. */
	@Test
	public void aFailedFetchGivesTheToast() {
		statusPage = null;
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		statusPage = "12,1,40,100,30,128,Artist - Song";
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Example Radio", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
	}

	@Test
	public void aBundledTrackBecomesTheRingtoneNotificationSoundAndAlarm() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(false);
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		open();
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDeniedPermissionStartsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(false);
		open();
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		writeSettings(true);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
