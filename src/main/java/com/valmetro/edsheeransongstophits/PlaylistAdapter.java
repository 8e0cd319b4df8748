/*
 * Feeds a RecyclerView from a Playlist that setPlaylist can swap: onCreateViewHolder inflates the
 * row layout, each TrackHolder finds its three views once and registers itself for taps and
 * context menus, and onBindViewHolder fills title, description and the current-track marks by
 * position. Taps and long presses reach the two listeners as adapter positions.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each in the given layout: title and description, with
 * the row icon showing only on the current track. A tap selects the track, a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface ItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and content.
        notifyDataSetChanged();
    }

    /** The track at a position, or null for a bad position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current flag is read at bind time only, so a change of current track shows only
        // after the rows are notified again.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // INVISIBLE keeps the icon's space, so the text lines up on every row.
        holder.icon.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The selected state lets the row's drawables mark the current track.
        holder.itemView.setSelected(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final View icon;
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            icon = row.findViewById(R.id.row_icon);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the data is changing, and the
            // listener receives it unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule holds for the context menu.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
