/*
 * Holds one playlist entry: title, description, uri and type come through the constructor, while
 * album, artist and year are assigned later and start null. Playback treats type plus uri as the
 * item's identity, and the item travels between components as a Parcelable.
 */
package com.mivorio.dev794332.app1065329;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track: the fourth column of a screen's arrays (_track_types) holds one of
	 * "asset" (a file bundled under the screen's asset folder), "remote" (a file on a server),
	 * "stream" (a live stream) or "podcast" (an RSS feed whose episodes become remote tracks when
	 * the playlist is expanded).
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromString(String type) {
			// Trims and upper-cases with a fixed locale, so " Stream " gives STREAM whatever the
			// device language; an unknown word throws IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public String uri;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		// All constructor strings are empty, but album, artist and year stay null.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A file on a server or a live stream: its uri is a network address.
	 */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/**
	 * Played straight from its network uri, which is therefore worth sharing.
	 */
	public boolean isStream() {
		return isRemote();
	}

	public boolean isSameItem(AudioItem other) {
		// Titles and descriptions are ignored; TextUtils.equals also treats two null uris as
		// equal.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; one null and one item do not.
		return a == b || (a != null && a.isSameItem(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		// A null type throws NullPointerException here.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			String description = in.readString();
			// Arguments are evaluated left to right, so uri is read before type, matching the
			// order of writeToParcel.
			AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
