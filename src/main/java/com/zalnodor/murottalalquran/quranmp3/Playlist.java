/*
 * Keeps the tracks in a private list with a cursor that moveToNext and moveToPrevious move
 * according to the shuffle and repeat modes. The getters return null or −1 rather than throw for a
 * bad index. PlaylistExpander fills the list from parallel resource arrays and pulls RSS items
 * over HTTP for feed entries. PlaylistLoader turns a playlist into a JSON file in app storage and
 * back. Both nested classes keep a volatile state that another thread can set to CANCELLED to stop
 * work between steps, and the expander also closes its open connection.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A section's list of tracks with a cursor (the current index). Built by PlaylistExpander from
 * the section's resource arrays and feeds, saved and read back by PlaylistLoader.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the cursor moves on: a prev/next button, or the end of the current track. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	public enum ExpandMode { MANUAL }

	/**
	 * This is shared by all playlists, and only the SHUFFLE branch of moveToNext draws from it.
	 */
	private static final Random random = new Random();

	// "PodcastN/podcast_playlist_K"
	public String id;
	public String title;
	// Asset folder of the ASSET items; the id.
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	// The player state, mirrored here by AudioService so rows can show it.
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	// Full class name of the detail screen, and the section name ("PodcastN") that such class
	// names contain.
	public String activityClassName;
	public String activityName;
	// Feed metadata.
	public String author;
	public String description;
	public String imageUrl;
	public String link;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Every method that sets this keeps it either −1 or an index inside items.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
		folder = id;
		// The section name: "Podcast11948/podcast_playlist_0" gives "Podcast11948".
		activityName = (id == null) ? null : id.split("/")[0];
	}

	/** True when any track type of the section is a feed, which only the manager expands. */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		// Only the types array is read. A section with no FEED type builds without any network
		// access.
		for (String type : context.getResources().getStringArray(trackTypesResId))
		{
			if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED)
			{
				return true;
			}
		}
		return false;
	}

	/** Nothing to prepare before isEqualTo. */
	static void getDefaults()
	{
	}

	int size()
	{
		return items.size();
	}

	/** Null for an index out of range. */
	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	/** −1 when no track is current. */
	int getCurrentIndex()
	{
		return currentIndex;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	void setCurrentIndex(int index)
	{
		// An index outside the list, for example 5 for a three-track list, clears the cursor to −1
		// instead of being kept.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index)
	{
		// The −1 check makes isCurrentIndex(−1) false even when no track is current.
		return index != -1 && index == currentIndex;
	}

	/** −1 if absent. */
	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Matching uses isSameAs, so the first equivalent track wins when the list holds
			// duplicates.
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// This is an exact string match where the first match wins. Passing null finds
			// nothing, because equals(null) is false.
			if (items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor on. ONE_TRACK repeats the track at its end, SHUFFLE picks a random track,
	 * past the last track ALL_TRACKS wraps to the first and otherwise no track is current (−1).
	 */
	void moveToNext(AdvanceReason reason)
	{
		// An empty list always gives −1, whatever the modes are.
		if (items.isEmpty())
		{
			currentIndex = -1;
		}
		else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.END_OF_TRACK && currentIndex != -1)
		{
			// stays on the current track
		}
		else if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// This can pick the current track again, and with one track it always does.
			currentIndex = random.nextInt(items.size());
		}
		else if (currentIndex + 1 < items.size())
		{
			currentIndex++;
		}
		else
		{
			// Example: with three tracks at index 2 and repeat OFF, 2+1 is not below 3, so the
			// cursor becomes −1. Under ALL_TRACKS it becomes 0.
			currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
	}

	/** Moves the cursor back; before the first track ALL_TRACKS wraps to the last. */
	void moveToPrevious()
	{
		// From −1 (no current track) or from 0, the next branch applies. Moving back from no track
		// goes to the first track, or to the last under ALL_TRACKS. An empty list leaves the
		// cursor unchanged, and the shuffle mode is ignored.
		if (currentIndex > 0)
		{
			currentIndex--;
		}
		else if (!items.isEmpty())
		{
			currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
	}

	/** The same playlist, meaning the same id. False for null. */
	boolean isSamePlaylist(Playlist other)
	{
		// Only the ids are compared, and two playlists whose ids are both null count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Stricter than isSamePlaylist: the same object, or the same id with the same tracks. */
	boolean isEqualTo(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist)other))
		{
			return false;
		}
		Playlist playlist = (Playlist)other;
		// Sizes are compared first, so the loop never indexes past the other list.
		if (playlist.size() != size())
		{
			return false;
		}
		for (int i = 0; i < size(); i++)
		{
			// Order matters, so the same tracks in another order are not equal.
			if (!items.get(i).isSameAs(playlist.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// PlaylistLoader
	// Writes a playlist to an app-private JSON file and reads it back. The file holds the save
	// time, the playlist's fields and its tracks.
	//----------------------------------------------------------------------------------------------
	public static class PlaylistLoader
	{
		public enum LoadState { WAITING, LOADING, SAVING, CANCELLED, FAILED, DONE }

		/** Written from another thread to cancel a read. */
		public volatile LoadState state = LoadState.WAITING;
		/** Milliseconds since the epoch when the file read was saved. */
		public long timestamp;

		/**
		 * This is the source for writeFile, and it is null for a loader made only to read.
		 */
		private final Playlist playlist;
		/**
		 * createPlaylist returns this as it stands, whatever state the read ended in.
		 */
		private Playlist read;

		PlaylistLoader()
		{
			this(null);
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file: its save time and the playlist. FileNotFoundException when there is
		 * none. A file that is not a saved playlist leaves the loader failed; a cancel leaves it
		 * cancelled.
		 */
		void readFile(Context context, String fileName) throws IOException
		{
			// A loader cancelled before the call never opens the file.
			if (isCancelled())
			{
				return;
			}
			state = LoadState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// A cancel mid-read returns with the state left CANCELLED and nothing parsed,
					// and the finally block still closes the stream.
					if (isCancelled())
					{
						return;
					}
					bytes.write(buffer, 0, count);
				}
			}
			finally
			{
				in.close();
			}
			try
			{
				// The whole file is in memory before parsing, because JSONObject takes the
				// complete text.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				// Missing optional keys read back as null. writeFile leaves null fields out,
				// because JSONObject.put with a null value removes the key. Required keys that are
				// missing throw JSONException and fail the load.
				read = new Playlist(json.getString("id"), json.optString("title", null));
				read.folder = json.optString("folder", null);
				read.activityClassName = json.optString("activityClassName", null);
				read.activityName = json.optString("activityName", null);
				read.author = json.optString("author", null);
				read.description = json.optString("description", null);
				read.imageUrl = json.optString("imageUrl", null);
				read.link = json.optString("link", null);
				// valueOf throws IllegalArgumentException for an unknown mode name, and the catch
				// below treats that as an unreadable file.
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
							track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.album = track.getString("album");
					item.artist = track.getString("artist");
					item.date = track.getString("date");
					item.duration = track.getInt("duration");
					read.items.add(item);
				}
				// This runs after the tracks are added, because setCurrentIndex turns any index
				// beyond the current list into −1.
				read.setCurrentIndex(json.getInt("currentIndex"));
				// A cancel that arrives during parsing is not overwritten by DONE.
				if (!isCancelled())
				{
					state = LoadState.DONE;
				}
			}
			catch (JSONException | IllegalArgumentException ex)
			{
				// not a saved playlist
				state = LoadState.FAILED;
			}
		}

		/** The playlist read by readFile. */
		Playlist createPlaylist(Context context)
		{
			return read;
		}

		/** Saves the playlist given to the constructor, stamped with the current time. */
		void writeFile(Context context, String fileName) throws IOException
		{
			state = LoadState.SAVING;
			String text;
			try
			{
				JSONObject out = new JSONObject();
				// The time written here is what readFile later puts in timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				out.put("activityClassName", playlist.activityClassName);
				out.put("activityName", playlist.activityName);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("imageUrl", playlist.imageUrl);
				out.put("link", playlist.link);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				// The raw index is saved, and readFile reapplies it through setCurrentIndex.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("date", item.date);
					track.put("duration", item.duration);
					// Types and modes are stored by enum name and parsed back with valueOf, so
					// renaming a constant makes files that hold the old name fail to load.
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("items", tracks);
				text = out.toString();
			}
			catch (JSONException ex)
			{
				state = LoadState.FAILED;
				// A JSON error arrives as an IOException before the file is opened, so any earlier
				// save stays intact.
				throw new IOException(ex);
			}
			// MODE_PRIVATE without append replaces any earlier file of that name.
			OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try
			{
				os.write(text.getBytes("UTF-8"));
			}
			finally
			{
				os.close();
			}
			// An IOException while writing skips this line, which leaves the state at SAVING.
			state = LoadState.DONE;
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		boolean isLoading()
		{
			return state == LoadState.LOADING;
		}

		boolean isWaiting()
		{
			return state == LoadState.WAITING;
		}
	}

	//----------------------------------------------------------------------------------------------
	// PlaylistExpander
	// Builds a Playlist from a section's four resource arrays (files, titles, descriptions,
	// types). build() replaces each "feed" entry by the items of that RSS feed, fetched over
	// HTTP, so it must run off the main thread when there are feeds.
	//----------------------------------------------------------------------------------------------
	public static class PlaylistExpander
	{
		/**
		 * build() copies these public fields onto the new playlist.
		 */
		public String playlistId;
		public String title;
		public String detailActivityClassName;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String description;
		public String imageUrl;
		public String link;

		/**
		 * The state is volatile because cancel() runs on a different thread from build().
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.WAITING;
		/**
		 * Holding the feed connection in use lets cancel() close it while build() is reading.
		 */
		private volatile HttpURLConnection connection;
		/**
		 * The default is empty, so build() without addTracks gives an empty playlist. The other
		 * three arrays must be at least as long as files.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		/**
		 * This constructor leaves every field unset, so playlistId and title stay null unless
		 * assigned.
		 */
		PlaylistExpander(Context context)
		{
		}

		PlaylistExpander(String id, String title)
		{
			playlistId = id;
			this.title = title;
		}

		/** Takes the tracks from the four resource arrays. */
		PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
		}

		/**
		 * The arrays are kept rather than copied, and index i of each one describes the same
		 * entry.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/** The playlist, or null when a feed cannot be read or the expander was cancelled. */
		Playlist build()
		{
			// Nothing resets the state, so a cancelled expander stays cancelled.
			if (isCancelled())
			{
				return null;
			}
			state = PlaylistLoader.LoadState.LOADING;
			Playlist playlist = new Playlist(playlistId, title);
			playlist.activityClassName = detailActivityClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			// Each non-feed entry becomes one track, in array order. A feed entry is replaced in
			// place by all its items, so later entries move to higher indices.
			for (int i = 0; i < files.length; i++)
			{
				AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
				if (type != AudioItem.TrackType.FEED)
				{
					playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try
				{
					readFeed(files[i], playlist.items);
				}
				catch (IOException | XmlPullParserException ex)
				{
					// A failure caused by cancel() disconnecting is not logged and leaves the
					// state CANCELLED. Any other failure marks the build FAILED, and no partial
					// playlist is returned.
					if (!isCancelled())
					{
						ex.printStackTrace();
						state = PlaylistLoader.LoadState.FAILED;
					}
					return null;
				}
				// readFeed stops quietly when cancelled, so this check is what turns a cancel into
				// null.
				if (isCancelled())
				{
					return null;
				}
			}
			state = PlaylistLoader.LoadState.DONE;
			return playlist;
		}

		/**
		 * Adds the feed's items as REMOTE tracks: enclosure url, title, description, pubDate and
		 * itunes:duration (seconds, or h:mm:ss). The channel title becomes their album.
		 */
		private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException
		{
			// The field is stored before the stream is opened, so cancel() can reach the
			// connection.
			connection = (HttpURLConnection)new URL(feedUrl).openConnection();
			try
			{
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// Names keep their prefix ("itunes:duration").
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser take the encoding from the XML itself.
				parser.setInput(in, null);
				String channelTitle = "";
				AudioItem item = null;
				// The loop ends at the end of the document or on a cancel. A cancel drops any item
				// still open.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
				{
					// This is checked before the START_TAG filter. A closing item tag completes
					// the track, with the channel title as its album, and items that come before
					// the channel title get an empty album.
					if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null)
					{
						item.album = channelTitle;
						items.add(item);
						item = null;
					}
					if (event != XmlPullParser.START_TAG)
					{
						continue;
					}
					String name = parser.getName();
					if ("item".equals(name))
					{
						item = new AudioItem("", "", "", AudioItem.TrackType.REMOTE);
					}
					else if (item == null)
					{
						// Depth 3 is rss/channel/title, the channel's own title. Titles nested
						// deeper, such as an image title, are skipped.
						if ("title".equals(name) && parser.getDepth() == 3)
						{
							channelTitle = parser.nextText();
						}
					}
					else if ("title".equals(name))
					{
						// nextText returns the element's text and leaves the parser on its end
						// tag.
						item.title = parser.nextText();
					}
					else if ("description".equals(name))
					{
						item.description = parser.nextText();
					}
					else if ("pubDate".equals(name))
					{
						item.date = parser.nextText();
					}
					else if ("itunes:author".equals(name))
					{
						item.artist = parser.nextText();
					}
					else if ("itunes:duration".equals(name))
					{
						item.duration = parseDuration(parser.nextText());
					}
					else if ("enclosure".equals(name))
					{
						// The enclosure url becomes the playable uri, and an item with no
						// enclosure keeps the empty uri.
						item.uri = parser.getAttributeValue(null, "url");
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** Seconds; 0 (unknown) for text that is not a duration. */
		private static int parseDuration(String text)
		{
			int seconds = 0;
			try
			{
				for (String part : text.trim().split(":"))
				{
					// Example: "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723, "95" gives 95, and
					// "1:xx" gives 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			}
			catch (NumberFormatException ex)
			{
				// unknown
				return 0;
			}
			return seconds;
		}

		/** Stops build() from another thread; an open feed connection is closed. */
		void cancel()
		{
			// The state is set before disconnecting, so build() sees the resulting failure as a
			// cancel.
			state = PlaylistLoader.LoadState.CANCELLED;
			// The field is read once into a local variable, because build() may replace it on the
			// other thread.
			HttpURLConnection open = connection;
			if (open != null)
			{
				open.disconnect();
			}
		}

		boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		boolean isExpanding()
		{
			return state == PlaylistLoader.LoadState.LOADING;
		}

		boolean isWaiting()
		{
			return state == PlaylistLoader.LoadState.WAITING;
		}
	}
}
