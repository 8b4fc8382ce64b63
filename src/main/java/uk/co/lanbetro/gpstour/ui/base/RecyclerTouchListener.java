package uk.co.lanbetro.gpstour.ui.base;

import android.view.View;

/**
 * Taps on a RecyclerView's items
 */
public class RecyclerTouchListener {

    /**
     * Called with the tapped item's view and its position.
     */
    public interface ClickListener {
        void onClick(View view, int position);
    }
}
