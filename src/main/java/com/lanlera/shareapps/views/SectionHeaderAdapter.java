/*
 * Wraps another RecyclerView adapter and inserts titled header rows between its items in a grid.
 * setHeaders turns raw item positions into list positions and stores the headers in a SparseArray
 * keyed by list position. The other methods use that array to tell header rows from wrapped rows,
 * and toWrappedPosition maps positions back to the wrapped adapter. Header rows take view type 0
 * and a full grid row, while wrapped types are shifted up by one. Changes reported by the wrapped
 * adapter are passed on to this adapter's observers; inserts and removals move the headers after
 * them and report the whole list as changed.
 */
package com.lanlera.shareapps.views;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

public class SectionHeaderAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * Becomes false once the wrapped adapter reports zero items; getItemCount then returns 0, so
     * the headers are hidden too.
     */
    private boolean hasItems = true;
    private int headerLayoutRes;
    private int headerTextId;
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Keys are list positions that count headers. setHeaders appends them in ascending order,
     * which the reverse scans in findSection rely on.
     */
    private SparseArray headers = new SparseArray();
    private final Context context;
    private RecyclerView recyclerView;

    public SectionHeaderAdapter(Context context, int headerLayoutRes, int headerTextId, RecyclerView recyclerView, RecyclerView.Adapter wrappedAdapter) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headerLayoutRes = headerLayoutRes;
        this.headerTextId = headerTextId;
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;
        this.recyclerView = recyclerView;
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = (wrappedAdapter.getItemCount() > 0);
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = (wrappedAdapter.getItemCount() > 0);
                // Wrapped indexes move down by the headers at or before them; the list range from
                // the first to the last changed item also rebinds any header between them.
                int first = positionStart, last = positionStart + itemCount - 1;
                for (int i = 0; i < headers.size(); i++) {
                    int rawPosition = ((SectionHeader) headers.valueAt(i)).rawPosition;
                    if (rawPosition <= positionStart) first++;
                    if (rawPosition <= positionStart + itemCount - 1) last++;
                }
                notifyItemRangeChanged(first, last - first + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = (wrappedAdapter.getItemCount() > 0);
                shiftHeaders(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = (wrappedAdapter.getItemCount() > 0);
                shiftHeaders(positionStart, -itemCount);
            }
        });

        // The RecyclerView must already have a GridLayoutManager. The lookup gives each header all
        // the spans, so every header starts its own row.
        final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (isHeader(position) ? layoutManager.getSpanCount() : 1);
            }
        });
    }

    /**
     * Sections that start after positionStart move by delta wrapped items, a removed start going
     * to positionStart; setHeaders then keys them anew and reports the whole list as changed.
     */
    private void shiftHeaders(int positionStart, int delta) {
        SectionHeader[] sections = new SectionHeader[headers.size()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = (SectionHeader) headers.valueAt(i);
            if (sections[i].rawPosition > positionStart)
                sections[i].rawPosition = Math.max(positionStart, sections[i].rawPosition + delta);
        }
        setHeaders(sections);
    }

    public SectionHeader findSectionForItem(int position) {
        if (isHeader(position)) return null;
        // Scans from the last header down and returns the first one at or before the position. It
        // returns null for header rows and for items before the first header.
        for (int i = headers.size() - 1; i > -1; i--) {
            if (position >= ((SectionHeader) headers.valueAt(i)).getPosition()) {
                return (SectionHeader) headers.valueAt(i);
            }
        }
        return null;
    }

    public SectionHeader findSection(int headerPosition) {
        // Uses the same scan as findSectionForItem but also accepts header positions; with headers
        // at 0 and 4, position 4 gives the second header and position 2 the first.
        for (int i = headers.size() - 1; i > -1; i--) {
            if (headerPosition >= ((SectionHeader) headers.valueAt(i)).getPosition()) {
                return (SectionHeader) headers.valueAt(i);
            }
        }
        return null;
    }

    public boolean isHeader(int position) {
        Object header = headers.get(position);
        return (header != null);
    }

    @Override
    public int getItemCount() {
        if (!hasItems) {
            return 0;
        } else {
            return headers.size() + wrappedAdapter.getItemCount();
        }
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so each header gets its
        // own id.
        if (isHeader(position))
            return Integer.MAX_VALUE - this.headers.indexOfKey(position);
        else
            return wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Wrapped types are shifted by one so that wrapped type 0 does not clash with the header
        // type; onCreateViewHolder subtracts the one again.
        if (isHeader(position))
            return 0;
        else
            return wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    public int toWrappedPosition(int position) {
        if (isHeader(position))
            return -1;

        // Counts the headers at or before the position and subtracts them; with headers at 0 and
        // 4, list position 5 maps to wrapped item 3.
        int offset = 0;
        for (int i = 0; i < headers.size(); i++) {
            if (((SectionHeader) headers.valueAt(i)).getPosition() <= position)
                offset--;
            else
                break;
        }
        return position + offset;
    }

    public void setHeaders(SectionHeader[] newSections) {
        headers.clear();
        // Sorts the caller's array in place by rawPosition.
        Arrays.sort(newSections, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSections((SectionHeader) lhs, (SectionHeader) rhs);
            }

            protected int compareSections(SectionHeader lhs, SectionHeader rhs) {
                return (lhs.rawPosition == rhs.rawPosition) ? 0 : ((lhs.rawPosition < rhs.rawPosition) ? -1 : 1);
            }
        });
        int offset = 0;
        for (SectionHeader header : newSections) {
            // Each header moves down by the number of headers before it, so raw positions 0 and 3
            // become list positions 0 and 4.
            header.position = header.rawPosition + offset;
            headers.append(header.getPosition(), header);
            offset++;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because view type 0 always creates a HeaderViewHolder.
        if (isHeader(position))
            ((HeaderViewHolder) holder).titleView.setText(((SectionHeader) headers.get(position)).title);
        else
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(headerLayoutRes, parent, false);
            return new HeaderViewHolder(view, headerTextId);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, type - 1);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View itemView, int headerTextId) {
            super(itemView);
            titleView = itemView.findViewById(headerTextId);
        }
    }

    public static class SectionHeader {
        CharSequence title;
        /**
         * rawPosition is the wrapped-item index where the section starts. position is set only by
         * setHeaders and stays 0 until then.
         */
        int rawPosition;
        int position;

        public SectionHeader(int pos, CharSequence title) {
            this.rawPosition = pos;
            this.title = title;
        }

        public int getPosition() {
            return position;
        }

        public CharSequence getTitle() {
            return title;
        }
    }
}
