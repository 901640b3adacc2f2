/*
 * Adds header rows to a MyLibraryAdapter by keeping Section objects in a SparseArray keyed by
 * their place in the combined list. Each Section stores firstPosition, the base index of the first
 * item below it, and sectionedPosition, its own row in the combined list. The position converters
 * add or subtract one for each header at or before a row. An observer on the base adapter turns
 * its change events into combined positions, shifting the headers and dropping any header left
 * with no items. View types, binding, ids, recycling and selection mode are routed either to
 * headers or to the base adapter. setSpanSizeLookup makes each header fill a whole grid row.
 */
package com.obsatro.malibu.gui.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.malibu.viewkit.drawer.DrawerMenuHeaderView;
import com.obsatro.malibu.viewkit.library.SelectableAdapter;
import com.obsatro.malibu.viewkit.library.SelectableViewHolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class can be used to add sections(headers) to {@link MyLibraryAdapter},
 * map positions between the sectioned list and the base adapter
 * and handle section headers within {@link SelectableAdapter}.
 */
public class SectionedMyLibraryAdapter extends SelectableAdapter<SelectableViewHolder>
        implements MyLibraryAdapter.SectionedPositionConverter {

    /**
     * onCreateViewHolder builds a header view for any view type equal to this value, so the base
     * adapter's own view types must differ from it.
     */
    private static final int SECTION_TYPE = 2;

    private MyLibraryAdapter mBaseAdapter;
    /**
     * Keys equal each section's sectionedPosition, and SparseArray keeps them in ascending order.
     * The mapping loops depend on that order when they stop at the first section past the target.
     */
    private SparseArray<Section> mSections = new SparseArray<>();

    public SectionedMyLibraryAdapter(MyLibraryAdapter baseAdapter) {
        mBaseAdapter = baseAdapter;
        // Registering this adapter as the converter lets the base adapter turn the rows it is
        // given into its own indexes through getRealAdapterPosition.
        mBaseAdapter.setSectionedPositionConverter(this);
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Both ends are mapped, so the range also covers any header rows inside it.
                int sectionedPositionStart = positionToSectionedPosition(positionStart);
                notifyItemRangeChanged(sectionedPositionStart,
                        positionToSectionedPosition(positionStart + itemCount - 1) - sectionedPositionStart + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                for (int positionItem = positionStart;
                                positionItem < positionStart + itemCount; positionItem++) {
                    // The insert is mapped into the combined list. When positionStart is not the
                    // base adapter's last index and both it and the next index are header keys,
                    // the target becomes one row after the header whose firstPosition equals
                    // positionStart.
                    int sectionedPosition = positionToSectionedPosition(positionStart);
                    if (positionStart != mBaseAdapter.getItemCount() - 1 &&
                            (isSectionHeaderPosition(positionStart) &&
                            isSectionHeaderPosition(positionStart + 1))) {
                        sectionedPosition = getSectionedPositionForFirstPosition(positionStart) + 1;
                    }
                    // Every section at or after the target has both its positions raised by one.
                    // With headers at 0 and 4 (first items 0 and 3), an insert at base 0 lands at
                    // row 1 and moves the second header to row 5 with first item 4.
                    mSections = incrementSectionPositionFromPosition(sectionedPosition, false);
                    notifyItemInserted(sectionedPosition);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                for (int position = positionStart; position < positionStart + itemCount; position++) {
                    // Sections after the removed row are moved back one in both fields before the
                    // removal is announced.
                    int sectionedPosition = positionToSectionedPosition(positionStart);
                    mSections = decrementSectionPositionFromPosition(sectionedPosition, false);
                    notifyItemRemoved(sectionedPosition);
                    // If the row before the removed one is a header and the row now in its place
                    // is another header or the end of the list, that header has no items left.
                    // With headers at 0 and 2 and one item between them, removing that item drops
                    // header 0 and leaves the other header at row 0.
                    int previousItem = sectionedPosition - 1;
                    if (isSectionHeaderPosition(previousItem) &&
                            (isSectionHeaderPosition(sectionedPosition) ||
                            sectionedPosition == getItemCount())) {
                        removeSection(previousItem);
                    }
                }
            }
        });
    }

    @Override
    public int getRealAdapterPosition(int sectionedPosition) {
        // Header rows have no base item and map to RecyclerView.NO_POSITION.
        return sectionedPositionToPosition(sectionedPosition);
    }

    private int getSectionedPositionForFirstPosition(int firstPosition) {
        // Stays -1 when no section starts at the given base index.
        int sectionPosition = -1;
        for (int i = 0; i < mSections.size(); i++) {
            final Section section = mSections.valueAt(i);
            if (section.firstPosition == firstPosition) {
                sectionPosition = section.sectionedPosition;
                break;
            }
        }

        return sectionPosition;
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            DrawerMenuHeaderView iv = new DrawerMenuHeaderView(parent.getContext());
            return new SectionViewHolder(iv);
        } else {
            return mBaseAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            // The cast depends on DrawerMenuHeaderView being a TextView, since headers are created
            // as that view.
            TextView textView = (TextView) ((SectionViewHolder) holder).itemView;
            textView.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
               ? SECTION_TYPE
               : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    public void setSections(List<Section> sections) {
        mSections.clear();

        // Collections.sort orders the caller's own list by firstPosition. Sections with equal
        // firstPosition keep their order because the sort is stable.
        Collections.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                       ? 0
                       : ((o.firstPosition < o1.firstPosition)
                               ? -1
                               : 1);
            }
        });

        // Each earlier header pushes the later ones down one row, so first items 0, 3 and 7 give
        // header rows 0, 4 and 9. A duplicate firstPosition still gets its own row.
        int offset = 0;

        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            offset++;
        }

        notifyDataSetChanged();
    }

    /**
     * Every header whose first item is at or before the position adds one. With headers for first
     * items 0, 3 and 7, base item 3 becomes row 5.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition <= position) {
                offset++;
            } else {
                break;
            }
        }
        return position + offset;
    }

    /**
     * Every header at or before the row subtracts one, so with headers at 0, 4 and 9, row 5 maps
     * back to base item 3.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition <= sectionedPosition) {
                offset--;
            } else {
                break;
            }
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index, so the first header
        // gets 2147483647 and the second 2147483646. Base ids must stay below that range to remain
        // distinct.
        return isSectionHeaderPosition(position)
               ? Integer.MAX_VALUE - mSections.indexOfKey(position)
               : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // The total is the base items plus one row per header.
        return mBaseAdapter.getItemCount() + mSections.size();
    }

    @Override
    public void setMode(SelectableViewHolder.Mode mode) {
        // The selection mode lives in the base adapter, so this adapter keeps no copy of it.
        mBaseAdapter.setMode(mode);
    }

    @Override
    public SelectableViewHolder.Mode getMode() {
        return mBaseAdapter.getMode();
    }

    @Override
    public void onViewRecycled(SelectableViewHolder holder) {
        // Header holders are not passed to the base adapter, which only recycles its own rows.
        super.onViewRecycled(holder);
        if (holder.getItemViewType() != SECTION_TYPE) {
            mBaseAdapter.onViewRecycled(holder);
        }
    }

    public void setSpanSizeLookup(final GridLayoutManager gridLayoutManager) {
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (isSectionHeaderPosition(position))
                       ? gridLayoutManager.getSpanCount() /* Section spans the full row */
                       : 1;
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        /**
         * sectionedPosition stays 0 until setSections works it out.
         */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        /**
         * The caller supplies the combined row directly, which insertSection needs because it
         * places the header at that row.
         */
        public Section(int firstPosition, int sectionedPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.sectionedPosition = sectionedPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }

    }

    public static class SectionViewHolder extends SelectableViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void recycle(Mode mode) { /* Not implemented */ }
    }

    /**
     * Check if section exists with given title.
     *
     * @param title Section title.
     * @return true if section with given title exists.
     */
    public boolean isSectionExists(String title) {
        int size = mSections.size();

        // Stops at the first header whose title equals the given string.
        for (int i = 0; i < size; i++) {
            Section currentSection = mSections.valueAt(i);
            if (currentSection.getTitle().equals(title)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Method that inserts section and update mSections' positions.
     * @param newSection Section to insert.
     */
    public void insertSection(Section newSection) {
        // Headers at or after the new row move down one row while keeping their firstPosition,
        // because no base item moves. The new header then takes the freed key.
        mSections = incrementSectionPositionFromPosition(newSection.sectionedPosition, true);
        mSections.append(newSection.sectionedPosition, newSection);
        notifyItemInserted(newSection.sectionedPosition);
    }

    /**
     * The array is rebuilt instead of edited, because a section's key must change along with its
     * sectionedPosition. Only rows at or after the given row move, and with isSectionHeader set
     * only the row moves, not firstPosition.
     */
    private SparseArray<Section> incrementSectionPositionFromPosition(int position,
            boolean isSectionHeader) {
        SparseArray<Section> sections = new SparseArray<Section>();
        final int size = mSections.size();

        for (int i = 0; i < size; i++) {
            Section currentSection = mSections.valueAt(i);
            if (currentSection.sectionedPosition >= position) {
                if (isSectionHeader) {
                    currentSection.sectionedPosition++;
                } else {
                    currentSection.firstPosition++;
                    currentSection.sectionedPosition++;
                }
            }
            sections.append(currentSection.sectionedPosition, currentSection);
        }

        return sections;
    }

    private void removeSection(int position) {
        // The header is removed before the shift so that it is not moved onto its neighbour's key.
        // Every later header then moves up one row.
        mSections.remove(position);
        mSections = decrementSectionPositionFromPosition(position, true);
        notifyItemRemoved(position);
    }

    private SparseArray<Section> decrementSectionPositionFromPosition(int position,
            boolean isSectionHeader) {
        // Mirrors the increment helper. Sections at or after the given row move up one row, and
        // when isSectionHeader is false their firstPosition drops by one as well.
        SparseArray<Section> sections = new SparseArray<Section>();
        final int size = mSections.size();

        for (int i = 0; i < size; i++) {
            Section currentSection = mSections.valueAt(i);
            if (currentSection.sectionedPosition >= position) {
                if (isSectionHeader) {
                    currentSection.sectionedPosition--;
                } else {
                    currentSection.firstPosition--;
                    currentSection.sectionedPosition--;
                }
            }
            sections.append(currentSection.sectionedPosition, currentSection);
        }

        return sections;
    }
}
