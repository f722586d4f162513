/*
 * Handles one request at a time on the IntentService worker thread. It reads the extras, picks the
 * public folder and media-store flags from the sound type, opens the track, copies it, registers
 * it and makes it the default for that type. From Android 10 (Q) the media store creates the file
 * under a relative path. Before that, the file is written directly and its absolute path is
 * recorded. An IOException or a null media-store entry ends in the ERROR broadcast.
 */
package com.mivorio.dev794332.app1065329;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The intent carries the
 * AudioItem (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a RingtoneManager type
 * (RINGTONE_TYPE). The track, a bundled file from the folder or a remote file from its URL, is
 * copied into the public folder for that kind of sound (Ringtones, Notifications or Alarms) and
 * added to the media store as that kind; the local broadcast RINGTONE_SET or ERROR tells the
 * outcome.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER");
		// A missing type defaults to ringtone. Any type other than notification or alarm also goes
		// to the Ringtones folder.
		int type = intent.getIntExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		// The last path segment names the copy and gives its extension, e.g. "tones/bell.mp3"
		// gives "bell.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The extension is the text after the last dot, lower-cased in a fixed locale, so
		// "Bell.MP3" gives "mp3" and hence audio/mpeg. A name with no dot uses the whole name as
		// the extension.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
		// Each flag is true only for its own type, and IS_MUSIC is false so the copy is not listed
		// as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// Stays ERROR unless an entry is inserted and set as the default.
		String result = "com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR";
		try {
			// Bundled tracks open from the asset folder joined by "/", or from the asset root when
			// the folder is null or empty. Other tracks are fetched from their URL on this thread.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			Uri sound;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The media store makes the file in the public folder, and the track is written to it
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (sound != null) {
						// When the insert returns null, nothing is written and the result stays
						// ERROR.
						copy(in, resolver.openOutputStream(sound));
					}
				} else {
					File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
					// The result is ignored. A folder that already exists returns false, and one
					// that cannot be made surfaces as an IOException from FileOutputStream.
					publicFolder.mkdirs();
					String path = new File(publicFolder, name).getAbsolutePath();
					// A file of the same name already in the folder is overwritten.
					copy(in, new FileOutputStream(path));
					values.put(MediaStore.MediaColumns.DATA, path);
					Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
					// The entry of an earlier copy of the same file is replaced
					resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
					sound = resolver.insert(table, values);
				}
			} finally {
				// Closes the input on every path, including a failed copy or insert; copy closes
				// the output itself.
				in.close();
			}
			// Reached with a non-null entry only after the copy finished without an exception.
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = "com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// A receiver's filter must list CATEGORY_DEFAULT, because every category of an intent has
		// to appear in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies in to out, which it closes.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// A read may return fewer than 8192 bytes, so only count bytes are written. The loop
			// ends when read returns -1.
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
