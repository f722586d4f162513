/*
 * Fetches a stream server's status page on a background thread and parses its comma-separated line
 * into a StreamInfo. It then hands that result, or an error code, to the listener on the main
 * thread. doInBackground stores the URL and the error code in fields so that onPostExecute can
 * report them. As an AsyncTask, each instance runs only once.
 */
package com.mivorio.dev794332.app1065329;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its Shoutcast status page, 7.html at the stream's base
 * URL. The page's text is one line: current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate, song title. For example, "12,1,40,100,30,128,Artist - Song".
 */
final class MetadataTask extends TrackInfoTask<String, StreamInfo> {

	interface Listener {

		void onMetadata(StreamInfo streamInfo);

		/**
		 * url is the stream's URL as the task was given it. errorCode is -1 when the page can't be
		 * had, -3 when it holds no status line.
		 */
		void onError(String url, int errorCode);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		// Only the first URL is used. It is kept so that onError can name it.
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast answers a client that is not a browser with the stream, not the page
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}
		// fromHtml strips the page's tags. The limit of 7 keeps any commas in the song title
		// inside the last field, so "12,1,40,100,30,128,A, B" yields songTitle "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length == 7) {
			try {
				StreamInfo streamInfo = new StreamInfo();
				streamInfo.currentListeners = Integer.parseInt(fields[0].trim());
				streamInfo.status = Integer.parseInt(fields[1].trim());
				streamInfo.peakListeners = Integer.parseInt(fields[2].trim());
				streamInfo.maxListeners = Integer.parseInt(fields[3].trim());
				streamInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
				streamInfo.bitrate = Integer.parseInt(fields[5].trim());
				streamInfo.songTitle = fields[6].trim();
				return streamInfo;
			} catch (NumberFormatException e) {
				// not a status line
			}
		}
		// Reached when there are fewer than seven fields or when any of the first six is not an
		// integer.
		errorCode = -3;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until end of stream, so the whole page is collected before it is decoded as UTF-8.
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		// A null result always comes with errorCode set in doInBackground, to -1 or -3.
		if (streamInfo != null) {
			listener.onMetadata(streamInfo);
		} else {
			listener.onError(url, errorCode);
		}
	}
}
