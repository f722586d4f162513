package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info, and a track set as ringtone, notification sound or alarm, from a row's context menu. */
public class Audio618685TrackInfoTest extends Audio618685Harness {

	private String infoText(int id) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTags() throws Exception {
		AssetFileDescriptor descriptor = app.getAssets().openFd("Audio618685/playlist_1/tone_523.wav");
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled@" + offset);
		DataSource source = DataSource.toDataSource("bundled@" + descriptor.getStartOffset());
		descriptor.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Tone C", infoText(R.id.title_text));
		assertEquals("Tester", infoText(R.id.artist_text));
		assertEquals("2016", infoText(R.id.year_text));
		assertEquals("A bundled tone of 523 Hz", infoText(R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() {
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		String newline = System.getProperty("line.separator");
		assertEquals("Example Live Radio" + newline + newline + "Artist - Song", infoText(R.id.title_text));
		assertEquals("Status: on the air" + newline + "Listeners: 12 (30 unique)" + newline + "Peak listeners: 40"
				+ newline + "Maximum listeners: 100" + newline + "Bitrate: 128 kbit/s", infoText(R.id.shoutcast_text));
	}

	@Test
	public void failedStatusFetchEndsInAToastThenTheStreamShowsWithoutStatus() {
		statusPage = null;
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Example Live Radio", infoText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void ringtoneNotificationSoundAndAlarm() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		contextMenu(3, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
