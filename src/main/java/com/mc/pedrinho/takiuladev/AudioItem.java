package com.mc.pedrinho.takiuladev;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track is played from, taken from its track type.
	 */
	public enum Source {
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// "asset" and "stream" name their sources; every other type is a remote file.
		public static Source fromType(String trackType) {
			if ("asset".equals(trackType)) {
				return ASSET;
			}
			if ("stream".equals(trackType)) {
				return STREAM;
			}
			return REMOTE;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	// Only a remote file can be downloaded into the cache: an asset is local and a stream never ends.
	public boolean canCache() {
		return source == Source.REMOTE;
	}

	// The URI of anything but an asset means something to others.
	public boolean isShareable() {
		return !isAsset();
	}

	/**
	 * The item with no URI. It matches no track.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Source.REMOTE);
	}

	/**
	 * Trims the URI and drops trailing slashes, so "http://host/a/ " and "http://host/a" compare
	 * equal. Case is left alone; callers compare ignoring case.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String normalized = uri.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * Two items are the same track when their normalized URIs are equal ignoring case, whatever
	 * their metadata. A null item or a null URI is never the same track.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectsCompat.equals(uri, other.uri)
				&& ObjectsCompat.equals(title, other.title)
				&& ObjectsCompat.equals(artist, other.artist)
				&& ObjectsCompat.equals(album, other.album)
				&& ObjectsCompat.equals(year, other.year)
				&& ObjectsCompat.equals(description, other.description)
				&& source == other.source;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { uri, title, artist, album, year, description, source });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
