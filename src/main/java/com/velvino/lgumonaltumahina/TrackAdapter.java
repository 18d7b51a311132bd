/*
 * RecyclerView adapter that keeps its own copy of the track list and shows each title in a
 * one-line platform row. A tap on a row passes that row's item to the listener given at
 * construction.
 */
package com.velvino.lgumonaltumahina;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screens' list: one row per track showing its title. A tap on a row goes to the
 * listener.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    interface OnTrackClickListener {
        void onTrackClick(AudioItem item);
    }

    /**
     * A private copy, so later changes to the caller's list show only after setTracks.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final OnTrackClickListener listener;

    TrackAdapter(OnTrackClickListener listener) {
        this.listener = listener;
    }

    void setTracks(List<AudioItem> newTracks) {
        // Replaces the whole list; newTracks must not be null.
        tracks.clear();
        tracks.addAll(newTracks);
        // Redraws every row, since no finer change is tracked.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        holder.title.setText(item.title);
        // The listener is set again on each bind, so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener(view -> listener.onTrackClick(item));
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            // text1 is the TextView inside simple_list_item_1.
            title = itemView.findViewById(android.R.id.text1);
        }
    }
}
