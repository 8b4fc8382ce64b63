/*
 * Hosts a single fragment in R.id.fragmentContainer and passes service connect and disconnect
 * calls on to it when it is a BaseFragment. On a fresh start, createFragment builds the fragment,
 * receives the intent's extras as its arguments, and is committed at once. After a restore, the
 * fragment manager already holds a fragment, so none is added.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;

/**
 * An activity that shows one fragment, given the intent's extras as its arguments
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // When the activity is recreated from saved state, the container already holds the
        // restored fragment, and adding another would stack a second one over it.
        if (getFragment() == null) {
            Fragment fragment = createFragment();
            if (getIntent().getExtras() != null) {
                fragment.setArguments(getIntent().getExtras());
            }
            // commitNow adds the fragment before onCreate returns, so getFragment can find it
            // straight afterwards.
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commitNow();
        }
    }

    private Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Override
    public void serviceConnected(ToursServiceInterface service) {
        if (getFragment() instanceof BaseFragment) {
            ((BaseFragment) getFragment()).serviceConnected(service);
        }
    }

    /**
     * Unlike serviceConnected, this runs the base class's handling first and then tells the
     * fragment.
     */
    @Override
    public void serviceDisconnected() {
        super.serviceDisconnected();
        if (getFragment() instanceof BaseFragment) {
            ((BaseFragment) getFragment()).serviceDisconnected();
        }
    }
}
