package uk.co.lanbetro.gpstour.ui.map;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.gpstour.ui.base.BaseFragmentActivity;

/**
 * Shows the map on tablets, where it is not a tab
 */
public class MapActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // Takes no arguments of its own; the intent's extras, if any, become the fragment's
        // arguments.
        return new MapFragment();
    }
}
