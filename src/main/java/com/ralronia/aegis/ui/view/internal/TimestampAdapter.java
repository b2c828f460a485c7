/*
 * A RecyclerView adapter that lists caption cues as a formatted start time plus a title, where
 * tapping a row reports its cue to the ItemClickListener. When filterByRange is set, setItems
 * keeps only the cues lying fully inside rangeStart to rangeEnd and shifts their times so they
 * count from rangeStart.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.crash.LayoutIds;
import app.crash.ViewIds;

import captions.Cue;

public class TimestampAdapter extends RecyclerView.Adapter {

    /**
     * Replaced as a whole by setItems, and cleared in place by clear.
     */
    private List items = new ArrayList();
    private final ItemClickListener listener;
    private final LayoutInflater inflater;
    private final long rangeStart;
    private final long rangeEnd;
    private final boolean filterByRange;

    public void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    public void setItems(List items) {
        this.items.clear();
        if (!filterByRange) {
            // The caller's list is copied, so later changes to it do not show in the adapter.
            this.items = new ArrayList(items);
        } else {
            // Collectors.toList keeps the input order even though the stream is parallel. The
            // rebase changes the caller's Cue objects in place, so passing the same cues again
            // shifts them a second time.
            this.items = (List) ((List<Cue>) items).parallelStream()
                    .filter(this::isInRange) // lies completely within range
                    .peek(this::rebaseToRange)  // shift times relative to range start
                    .collect(Collectors.toList());
        }
        this.notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClicked(Cue item);
    }

    static class TimestampViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView timeText;
        private final AppCompatTextView titleText;
        private final ConstraintLayout container;

        public TimestampViewHolder(View view) {
            super(view);
            timeText = view.findViewById(ViewIds.timestampTime);
            titleText = view.findViewById(ViewIds.timestampTitle);
            container = view.findViewById(ViewIds.timestampContainer);
        }
    }

    /**
     * Both bounds are inclusive; with a range of 10000 to 20000, a cue from 10000 to 20000 is kept
     * and one from 9000 to 12000 is dropped.
     */
    private boolean isInRange(Cue markerItem) {
        return markerItem.getStartTime() >= rangeStart && markerItem.getEndTime() <= rangeEnd;
    }

    /**
     * For example, with rangeStart 10000, a cue from 12000 to 15000 becomes 2000 to 5000.
     */
    private void rebaseToRange(Cue markerItem) {
        markerItem.setStartTime(markerItem.getStartTime() - rangeStart);
        markerItem.setEndTime(markerItem.getEndTime() - rangeStart);
    }

    public TimestampAdapter(Context context, boolean filterByRange, long rangeStart, long rangeEnd, ItemClickListener listener){
        inflater = LayoutInflater.from(context);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.filterByRange = filterByRange;
        this.listener = listener;
    }

    @Override
    public TimestampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(LayoutIds.timestampItem, parent, false);
        return new TimestampViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((TimestampViewHolder)viewHolder, position);
    }

    /**
     * The start time in milliseconds is split into hours, minutes and seconds, with hours taken
     * modulo 24. For example, 3725000 gives "01:02:05" and 65000 gives "01:05"; 90000000 (25
     * hours) shows an hour field of 01.
     */
    public void bindItem(TimestampViewHolder viewHolder, final int position) {
        Cue item = (Cue)items.get(position);
        long time = item.getStartTime();
        long seconds = (time / 1000) % 60;
        long mins = (time / (60 * 1000)) % 60;
        long hours = (time / (60 * 60 * 1000)) % 24;
        viewHolder.titleText.setText((String.format("%s", item.getTitle())));
        if(hours > 0)
            viewHolder.timeText.setText(String.format("%02d:%02d:%02d", hours, mins, seconds));
        else
            viewHolder.timeText.setText(String.format("%02d:%02d", mins, seconds));
        // When filtering is on, the listener receives the cue with its rebased times.
        viewHolder.container.setOnClickListener(view -> onItemClick(item, view));
    }

    /**
     * The listener must be non-null, because it is called without a check.
     */
    private void onItemClick(Cue item, View view) {
        listener.onItemClicked(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
