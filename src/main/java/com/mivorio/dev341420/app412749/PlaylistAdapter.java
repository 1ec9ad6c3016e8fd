/*
 * Adapts a Playlist to RecyclerView rows. Row count and items come from the current playlist, and
 * each row is inflated from the layout id given at construction. ViewHolder looks up its optional
 * views once, and onBindViewHolder fills them, marking the playlist's current index and choosing
 * its icon from playlist.playerState. Clicks and context-menu creation go, with the row's adapter
 * position, to the listeners passed in. setPlaylist swaps the data and redraws every row; a null
 * playlist shows no rows.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the screen's own row layout. The row's
 * android.R.id.text1 shows the title (else the uri); text2 (the description) and icon (play or
 * pause on the current row) are used when the layout has them. The current row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than a range.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row its layout params.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // With no item the row is left as an earlier bind set it.
        if (item == null)
        {
            return;
        }
        // text1 must exist in the row layout, since title is used without a null check; a null or
        // "" title shows the uri instead.
        holder.title.setText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
        if (holder.description != null)
        {
            holder.description.setText(item.description);
            // GONE collapses the line's space when the description is null or "".
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }
        boolean current = playlist.isCurrentIndex(position);
        // Activated state lets the row layout's background mark the current track.
        holder.itemView.setActivated(current);
        if (holder.icon != null)
        {
            AudioService.PlayerState state = playlist.playerState;
            // Preparing shows the same play arrow as Playing.
            if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing))
            {
                holder.icon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else if (current && state == AudioService.PlayerState.Paused)
            {
                holder.icon.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                // Recycled holders may still show an earlier row's icon, so it is cleared;
                // INVISIBLE keeps its space so text stays aligned across rows.
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Inner (not static) so it can reach the adapter's listener fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        /**
         * description and icon are null when the layout has no text2 or icon view.
         */
        final TextView description;
        final ImageView icon;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (itemClickListener != null)
            {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data is refreshed; the listener gets it as is.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
            {
                // Same position rule as onClick; the listener adds its own menu items.
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
