/*
 * Adapts a Playlist to a RecyclerView, with one row per item. The adapter keeps a reference to the
 * playlist and reads it again on every bind, so setPlaylist replaces it and redraws every row. A
 * null playlist gives no rows. Each RowHolder registers itself as its row's click listener and
 * context-menu listener. It passes the holder's current adapter position to the two callbacks
 * given at construction.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track's row
 * is activated. A tap goes to the ItemClickListener; a long press opens the row's context menu,
 * which the ContextMenuBuilder fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuBuilder {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuBuilder contextMenuBuilder;
	/**
	 * Inflated for every row. The layout must contain the views R.id.audio_title and
	 * R.id.audio_description, which RowHolder looks up.
	 */
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuBuilder contextMenuBuilder, Playlist playlist, int rowLayoutId) {
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuBuilder = contextMenuBuilder;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// No finer change is known, so every row is rebound, including its activated mark.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Returns null instead of failing while no playlist is set.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only called for positions below getItemCount, so the playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind because a recycled row may still carry the mark from its previous
		// position.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.audio_title);
			description = (TextView) row.findViewById(R.id.audio_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, not bind time, so it reflects any moves since the
			// last bind. It reaches the listener as is, including RecyclerView.NO_POSITION (-1).
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuBuilder.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
