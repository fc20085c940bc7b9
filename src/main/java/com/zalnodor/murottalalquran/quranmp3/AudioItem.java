/*
 * Holds one track's uri, texts, duration and source type, and answers how it is played: isAsset
 * tests the type, while isRemote and isLocalFile test only the uri prefix. Two items match when
 * both uri and title are equal, so the same uri under another title counts as a different track.
 * Items travel in intents (AudioService puts the current one in its STATE_CHANGED broadcast) as
 * Parcelables, in the fixed field order of writeToParcel.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. Built by Playlist's loader and expander; callers only read it.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from, parsed from the entries of R.array.PodcastN_track_types.
	 */
	public enum TrackType
	{
		/** Bundled asset, uri relative to the playlist's folder. */
		ASSET,
		/** Downloadable audio URL. */
		REMOTE,
		/** Live stream URL: played, never cached. */
		LIVE,
		/** RSS feed URL: the expander replaces it by the feed's items. */
		FEED;

		static TrackType parse(String name)
		{
			// Case and surrounding spaces are ignored, so " asset " gives ASSET; any other word
			// makes valueOf throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}

		boolean isLiveStream()
		{
			return this == LIVE;
		}
	}

	/**
	 * One shared instance is returned to every caller, and its fields are public, so receivers
	 * must not change it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	// Cache key of every AudioCacheService call; for assets the path below playlist.folder.
	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	// Feed date text (RFC-822 pubDate), read with DateParser.
	public String date = "";
	// Seconds; 0 or less is unknown.
	public int duration;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A non-null "no item" value. */
	static AudioItem empty()
	{
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	static boolean areSame(AudioItem a, AudioItem b)
	{
		// a == b covers two nulls and the same object; otherwise a non-null a is compared with
		// isSameAs, which is false for a null b.
		return a == b || (a != null && a.isSameAs(b));
	}

	/** The uri is a network URL, so the item can be streamed, downloaded or cached. */
	boolean isRemote()
	{
		// Only a lower-case http or https scheme counts, checked on the raw string.
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** A file on the device. */
	boolean isLocalFile()
	{
		// Only the uri is tested; the type is not consulted, so this and isAsset are independent
		// of each other.
		return uri.startsWith("/") || uri.startsWith("file:");
	}

	/** Bundled in the APK assets, opened as folder + "/" + uri. */
	boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	boolean isLiveStream()
	{
		return type.isLiveStream();
	}

	/** Same track: same uri and title. False for null. */
	boolean isSameAs(AudioItem other)
	{
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
		// The type is written by name so the reader can rebuild it with valueOf, which means type
		// must not be null when the item is written.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Reads must follow writeToParcel's order exactly; type starts as null and is set from
			// the last string below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
