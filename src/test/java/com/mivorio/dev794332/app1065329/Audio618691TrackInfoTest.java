package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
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
public class Audio618691TrackInfoTest extends Audio618691Harness {

	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** What the device allows: writing its settings, and external storage. */
	private void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The tags reach their own fields: the screen's callback takes the album before the artist. */
	@Test
	public void trackInfoOfABundledFileShowsItsTags() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd("Audio618691/playlist_3/tone_349.wav");
		long offset = file.getStartOffset();
		file.close();
		// Robolectric tells file descriptors apart only by object: the test names them by offset.
		DataSource.setFileDescriptorTransform((fd, start) -> "bundled@" + start);
		DataSource tone = DataSource.toDataSource("bundled@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "F Major");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		assertEquals("F Major", info(R.id.title_text));
		assertEquals("Tester", info(R.id.artist_text));
		assertEquals("Tones", info(R.id.album_text));
		assertNull(info(R.id.year_text));
		assertEquals("A bundled tone of 349 Hz", info(R.id.description_text));
	}

	@Test
	public void aLiveStreamShowsItsStatusFromItsServer() {
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Example Jazz Radio\n\nBand - Tune", info(R.id.title_text));
		assertEquals("Status: on the air\nListeners: 7 (15 unique)\nPeak listeners: 20\n"
				+ "Maximum listeners: 50\nBitrate: 64 kbit/s", info(R.id.shoutcast_text));
	}

	/** A stream whose status can't be had shows its item alone, and isn't asked again. */
	@Test
	public void aFailedStreamIsShownWithoutItsStatus() {
		statusPage = "not a status line";
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Example Jazz Radio", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		statusPage = "7,1,20,50,15,64,Band - Tune";
		ShadowDialog.getLatestDialog().dismiss();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertNull(info(R.id.shoutcast_text));
	}

	@Test
	public void aTrackBecomesRingtoneNotificationSoundAndAlarm() {
		allowWriteSettings(false);
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		String ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString();

		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		String notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString();
		String alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString();
		assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(ringtone, notification, alarm)).size());
	}

	@Test
	public void aLiveStreamIsRefused() {
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
		open();
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
