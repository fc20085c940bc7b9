/*
 * Binds each track of a Playlist to a recycled row view and reports row taps and long-press menus
 * to the two listeners by adapter position. The playlist and the cache source can each be swapped
 * at any time, and both setters redraw every row. Cache status and resume position come from the
 * PlaylistSource when one is set. The playback state label is shown only on the playlist's current
 * index.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list screen, one per track of its playlist. Each row shows the track's
 * title, date and duration, its cache status and saved position (from the cache source, when
 * there is one), and on the playlist's current track the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface EpisodeClickListener {
		/** The index is negative when the row is no longer in the list. */
		void onEpisodeClick(int trackIndex);
	}

	/**
	 * Called while the system builds a row's long-press menu; the listener adds its items to the
	 * given menu for the row's position at that moment.
	 */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Replaced through setPlaylist; when it is null, getItemCount is 0 and no rows are bound.
	 */
	private Playlist playlist;
	/**
	 * Read on every bind, so a new source shows only after the redraw that setCacheSource
	 * triggers.
	 */
	private PlaylistSource cacheSource;
	/**
	 * Layout resource inflated for each row; it must hold the six view ids that RowHolder looks
	 * up.
	 */
	private final int rowLayout;

	/** cacheSource may be null until the cache service is bound. */
	public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, PlaylistSource cacheSource, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full redraw is needed because the new list may differ in size and order, and no finer
		// change events are worked out.
		notifyDataSetChanged();
	}

	/** Null detaches the rows from a cache service that went away. */
	public void setCacheSource(PlaylistSource cacheSource) {
		this.cacheSource = cacheSource;
		// Every row is redrawn, so status and position switch to the new source, or to NONE and
		// blank fields when it is null.
		notifyDataSetChanged();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int position) {
		// Without a playlist, every position yields null.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners capture the holder, so each click reads the row's position when it
		// happens, not when the row was created, because rows are recycled across positions.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onEpisodeClick(holder.getAdapterPosition());
			}
		});
		// The same holder capture gives the context menu the row's live position.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is non-null here, because getItemCount returns 0 without one and no bind
		// happens.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.date.setText(formatDate(item.date));
		// A duration of 0 or less leaves the field blank.
		holder.duration.setText(item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");
		// Without a cache source, every row shows the NONE label.
		CacheItem.CacheStatus status = cacheSource != null ? cacheSource.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
		holder.status.setText(status.getLabel(context));
		int savedPosition = cacheSource != null ? cacheSource.getCacheIndex(item.uri) : -1;
		// Only a position above 0 is shown, so -1 (unknown) and 0 both leave the field empty;
		// 90000 ms would go through TimeFormatter.formatTime into the podcast_row_position text.
		holder.position.setText(savedPosition > 0 ? context.getString(R.string.podcast_row_position, TimeFormatter.formatTime(savedPosition)) : "");
		// Other rows are set to empty text on purpose, because a recycled view still holds the
		// text of its last row.
		holder.state.setText(playlist.isCurrentIndex(position) ? getStateLabel(playlist.state) : "");
	}

	/** A feed date as a short date; one DateParser cannot read is shown as it is. */
	private String formatDate(String text) {
		if(text == null || text.length() == 0) {
			return "";
		}
		Date date = DateParser.parse(text);
		// FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE gives an abbreviated date with no time of day.
		return date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : text;
	}

	private String getStateLabel(AudioService.PlaybackState state) {
		// Any state other than the three listed gives an empty label.
		switch(state) {
			case Preparing:
				return context.getString(R.string.playback_state_preparing);
			case Playing:
				return context.getString(R.string.playback_state_playing);
			case Paused:
				return context.getString(R.string.playback_state_paused);
			default:
				return "";
		}
	}

	/** The row's views, by the ids of res/values/ui_ids.xml. */
	static class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView date;
		final TextView duration;
		final TextView status;
		final TextView position;
		final TextView state;

		/**
		 * Each view is found once per holder, so binds never search the row tree.
		 */
		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.podcast_row_title);
			date = (TextView)row.findViewById(R.id.podcast_row_date);
			duration = (TextView)row.findViewById(R.id.podcast_row_duration);
			status = (TextView)row.findViewById(R.id.podcast_row_status);
			position = (TextView)row.findViewById(R.id.podcast_row_position);
			state = (TextView)row.findViewById(R.id.podcast_row_state);
		}
	}
}
