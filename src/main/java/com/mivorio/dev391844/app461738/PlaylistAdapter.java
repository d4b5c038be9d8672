/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. Every lookup goes
 * through getItem, which turns a missing playlist or an out-of-range position into null, so
 * binding and menu building quietly skip such rows. The current-track test and the player state
 * both come from the Playlist, so the adapter keeps no playback state of its own. After the
 * playlist or its state changes, a caller must call setPlaylist or another notify method before
 * rows redraw. RowHolder passes taps and menu creation back into the adapter with the holder's
 * current adapter position.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter shared by the playlist screens. Each row shows its track's title and description
 * and, on the playlist's current track, whether it is playing or paused. A tap reports the row's
 * position to the ItemClickListener. A long press opens the row's context menu: first the
 * screen's own entries from the ContextMenuListener, then the playback and cache entries (groups
 * 11 to 19) that the screens' onContextItemSelected handle, for the tracks those handlers accept.
 * As with the screen's entries, the item id is the track's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Used only to get a LayoutInflater for new rows.
	 */
	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row; it may leave out the description and state views,
	 * which binding then skips.
	 */
	private final int rowLayout;
	/**
	 * May be null, in which case the list is empty; not final because setPlaylist swaps it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replaces the list and redraws it.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at position in the playlist's order, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		// Both checks run first, so a stale position from a click or menu after the list shrank
		// yields null instead of reaching Playlist.getItem.
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return null;
		}
		return this.playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false);
		return new RowHolder(row);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// A null or empty title falls back to the item's URI, so the row is never blank.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		if (holder.description != null) {
			boolean hasDescription = item.description != null && item.description.length() > 0;
			holder.description.setText(hasDescription ? item.description : "");
			// GONE rather than INVISIBLE lets the row collapse to the title's height when there is
			// no description.
			holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
		// playlist is non-null here because getItem returned an item. The activated state marks
		// the current row; the row layout's drawables decide how it looks.
		boolean current = this.playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		if (holder.state != null) {
			// Rows other than the current one get null, so only the current row can show an icon;
			// Preparing counts as playing, so the icon appears before sound starts.
			AudioService.PlayerState state = current ? this.playlist.playerState : null;
			if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
				holder.state.setImageResource(R.drawable.ic_row_playing);
				holder.state.setVisibility(View.VISIBLE);
			} else if (state == AudioService.PlayerState.Paused) {
				holder.state.setImageResource(R.drawable.ic_row_paused);
				holder.state.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, not GONE, keeps the icon's space, so the row layout does not shift
				// when the current track changes.
				holder.state.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The entries of groups 11 to 19, each only where the screens' handler acts on the track:
	 * downloads, cancel, rewind and delete for tracks that can be cached and are no live stream,
	 * play for every track, pause and stop for the current track while it plays, rewind also
	 * for the current track while it plays or is paused. Group 15 repeats 14 and is not offered.
	 */
	private void addPlaybackEntries(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// Example: the current track while paused and not cacheable gets play, stop and rewind; a
		// cacheable track that is not current gets play, the three download entries, rewind and
		// delete.
		boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
		AudioService.PlayerState state = this.playlist.isCurrentIndex(position)
				? this.playlist.playerState : null;
		boolean playing = state == AudioService.PlayerState.Playing
				|| state == AudioService.PlayerState.Preparing;
		boolean paused = state == AudioService.PlayerState.Paused;
		// The item id is the position, so the screen's handler finds the track by item id; every
		// entry uses order 0.
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (playing || paused) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (cacheable) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		if (cacheable || playing || paused) {
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (cacheable) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
		}
	}

	/**
	 * Inner class, so its handlers reach the adapter's listeners. The views are looked up once per
	 * inflated row; description and state may be null where the row layout lacks them.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			this.title = (TextView) row.findViewById(R.id.title);
			this.description = (TextView) row.findViewById(R.id.description);
			this.state = (ImageView) row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (PlaylistAdapter.this.itemClickListener != null) {
				// getAdapterPosition can be NO_POSITION (-1) while an update is pending; the
				// listener receives it unchanged.
				PlaylistAdapter.this.itemClickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// NO_POSITION (-1) means the row was removed or the list is mid-update, so no entries
			// are added at all.
			if (position < 0) {
				return;
			}
			// The screen's entries are added first, so they come before the playback entries.
			if (PlaylistAdapter.this.contextMenuListener != null) {
				PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, position);
			}
			addPlaybackEntries(menu, position);
		}
	}
}
