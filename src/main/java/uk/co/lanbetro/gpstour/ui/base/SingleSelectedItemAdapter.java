/*
 * A RecyclerView adapter showing titled rows, of which at most one is marked selected; completed
 * rows get a tick and a row may show a utility button. Every row inflates the same list-item
 * layout and is passed through the Localiser. Taps on the row or on its utility button reach the
 * ClickListener with the row's position. setSelectedItemPosition moves the selection by refreshing
 * only the old and new rows, while updateItems swaps the list and clears the selection.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.localisation.Localiser;

public class SingleSelectedItemAdapter extends RecyclerView.Adapter<SingleSelectedItemAdapter.ViewHolder> {

    /**
     * Both callbacks receive the adapter position captured when the row was last bound.
     */
    public interface ClickListener {
        void itemClicked(int position);

        void utilityClicked(int position);
    }

    /**
     * Plain data read by onBindViewHolder; completed drives the tick and showUtilityIcon the
     * utility button.
     */
    public static class Item {
        public Item(String title, boolean completed, boolean showUtilityIcon) {
            this.title = title;
            this.completed = completed;
            this.showUtilityIcon = showUtilityIcon;
        }

        String title;
        boolean completed;
        boolean showUtilityIcon;
    }

    /**
     * Drawable resource id shared by all rows; it is set on each utility button once, when the
     * holder is created.
     */
    private final int mUtilityIconRef;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mTitle;
        private final ImageView mSelectedIndicator;
        private final ImageView mTickedIndicator;
        private final ImageButton mUtilityButton;

        public ViewHolder(View view, int utilityIconRef) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.itemText);
            mSelectedIndicator = view.findViewById(R.id.selectedIndicator);
            mTickedIndicator = view.findViewById(R.id.played);
            mUtilityButton = view.findViewById(R.id.btn_utility);
            mUtilityButton.setImageResource(utilityIconRef);
        }

        public void setOnClickListeners(View.OnClickListener clickListener, View.OnClickListener utilityClickListener) {
            mView.setOnClickListener(clickListener);
            mUtilityButton.setOnClickListener(utilityClickListener);
        }

        public void setSelected(boolean selected) {
            int visibility = selected ? View.VISIBLE : View.INVISIBLE;
            // Only calls setVisibility when the value changes; INVISIBLE keeps the indicator's
            // space so the row layout does not shift.
            if (visibility != mSelectedIndicator.getVisibility()) {
                mSelectedIndicator.setVisibility(visibility);
            }
        }

        public void setTicked(boolean ticked) {
            int visibility = ticked ? View.VISIBLE : View.INVISIBLE;
            if (visibility != mTickedIndicator.getVisibility()) {
                mTickedIndicator.setVisibility(visibility);
            }
        }

        public void showUtilityButton(boolean show) {
            mUtilityButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }

    private List<Item> mItems;
    /**
     * Position of the selected row, or -1 when none is selected.
     */
    private int mSelectedItemPosition;
    private ClickListener mClickListener;

    public SingleSelectedItemAdapter(List<Item> items, int utilityIconRef, int selectedItemPosition, ClickListener clickListener) {
        mItems = items;
        mUtilityIconRef = utilityIconRef;
        mSelectedItemPosition = selectedItemPosition;
        mClickListener = clickListener;
    }

    public void updateItems(List<Item> items) {
        mItems = items;
        // The selection is cleared because the old position may point to a different item in the
        // new list.
        mSelectedItemPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns false and refreshes nothing when the position is unchanged. Moving from 2 to 5
     * refreshes rows 5 and 2. Moving from -1 to 3 refreshes only row 3, and passing -1 clears the
     * selection.
     */
    public boolean setSelectedItemPosition(int position) {
        if (position == mSelectedItemPosition) return false;

        final int oldSelectedItemPosition = mSelectedItemPosition;
        mSelectedItemPosition = position;
        if (mSelectedItemPosition >= 0) {
            notifyItemChanged(mSelectedItemPosition);
        }
        if (oldSelectedItemPosition >= 0) {
            notifyItemChanged(oldSelectedItemPosition);
        }
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_tour_or_track, parent, false);
        // Translates any static text in the inflated row once per holder; the titles themselves
        // are translated on each bind.
        Localiser.INSTANCE.translateUi((ViewGroup)view);
        return new ViewHolder(view, mUtilityIconRef);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Item item = mItems.get(position);
        holder.setTitle(Localiser.INSTANCE.translate(item.title));
        holder.setSelected(position == mSelectedItemPosition);
        // The selected row never shows a tick, even if its item is completed.
        if (position != mSelectedItemPosition && item.completed) {
            holder.setTicked(true);
        } else {
            holder.setTicked(false);
        }
        holder.showUtilityButton(item.showUtilityIcon);
        // Fresh listeners are attached on every bind so each one captures the position being bound
        // now.
        holder.setOnClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.itemClicked(position);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.utilityClicked(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list from the constructor or from the last updateItems call.
        return mItems.size();
    }
}
