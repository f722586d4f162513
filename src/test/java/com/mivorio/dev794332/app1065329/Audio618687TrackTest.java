package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A track's context menu: track info, ringtone, notification and alarm sound. */
public class Audio618687TrackTest extends Audio618687Harness {

	/** Long-presses the row and taps the entry of its context menu. */
	void contextMenu(int position, String entry) {
		row(position).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
			}
		}
		run();
	}

	String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfABundledFile() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd("Audio618687/playlist_2/tone_784.wav");
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled@" + offset);
		DataSource source = DataSource.toDataSource("bundled@" + file.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		open();
		contextMenu(1, "Track info");
		assertEquals("Tone G", dialogText(R.id.title_text));
		assertEquals("Tester", dialogText(R.id.artist_text));
		assertEquals("2016", dialogText(R.id.year_text));
		assertEquals("A bundled tone of 784 Hz", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStream() {
		open();
		contextMenu(2, "Track info");
		assertEquals("Example Live Radio\n\nArtist - Song", dialogText(R.id.title_text));
		assertEquals("Status: on the air\nListeners: 12 (30 unique)\nPeak listeners: 40\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
		assertEquals("A live stream", dialogText(R.id.description_text));
	}

	@Test
	public void bundledToneBecomesRingtoneNotificationAndAlarmSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		open();
		contextMenu(0, "Set as ringtone");
		// Asked to let the app modify system settings, the user goes to the settings screen
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// then grants the storage permission the screen asks for
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		contextMenu(1, "Set as notification sound");
		contextMenu(1, "Set as alarm sound");

		byte[] toneC = read(app.getAssets().open("Audio618687/playlist_2/tone_523.wav"));
		byte[] toneG = read(app.getAssets().open("Audio618687/playlist_2/tone_784.wav"));
		assertArrayEquals(toneC, read(app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))));
		assertArrayEquals(toneG, read(app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));
		assertArrayEquals(toneG, read(app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))));
	}

	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = stream.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
