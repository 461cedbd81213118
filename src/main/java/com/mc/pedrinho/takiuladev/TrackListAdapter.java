package com.mc.pedrinho.takiuladev;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description and, on the current track while it plays or
 * is paused, a highlight and the state. A tap plays the row; a long press opens its context menu,
 * whose choice reaches the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		TrackViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_row_title);
			description = row.findViewById(R.id.track_row_description);
			state = row.findViewById(R.id.track_row_state);
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
		final TrackViewHolder holder = new TrackViewHolder(row);
		// The position is read at the event, so it is -1 for a row that no longer has a track.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// The view's own context menu (long press) is filled by the listener; its items then go to
		// the activity's onContextItemSelected.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		AudioService.State playerState = playlist.playerState;
		boolean active = playerState == AudioService.State.Playing || playerState == AudioService.State.Paused;
		boolean marked = active && position == playlist.currentIndex();
		holder.itemView.setBackgroundColor(marked ? ContextCompat.getColor(context, R.color.track_row_current) : Color.TRANSPARENT);
		holder.state.setVisibility(marked ? View.VISIBLE : View.GONE);
		if (marked) {
			holder.state.setText(playerState == AudioService.State.Playing ? R.string.track_row_playing : R.string.track_row_paused);
		}
	}
}
