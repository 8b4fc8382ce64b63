package uk.co.lanbetro.gpstour.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.MainActivity;

public abstract class BaseFragment extends Fragment {


    /**
     * Cleared on pause and on hide so that whenEverythingIsReady runs again when the fragment is
     * next shown. mOneTimeSetupRun is never cleared.
     */
    private boolean mWhenEverythingIsReadyRun;
    private boolean mOneTimeSetupRun;
    private boolean mViewCreated;
    private View mRootView;


    /**
     * Returns the resource id of the layout for the content of this fragment
     */
    public abstract int getContentLayout();

    /**
     * Impose any custom local setup (such as setting up button handlers).
     * Called after the layout has been inflated
     */
    public abstract void setupContentLayout(View root);

    /**
     * Run no more than once per instance of the fragment, for setup that only
     * needs doing once.
     */
    public abstract void oneTimeSetup();

    /**
     * Run when the service is bound and the views have been created;
     * run again after the fragment is paused or hidden and then re-shown
     */
    public abstract void whenEverythingIsReady(ToursServiceInterface service);





    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getContentLayout(), container, false);
        setupContentLayout(mRootView);
        mViewCreated = true;

        // The service may already be bound when this fragment is created. If it is not,
        // serviceConnected triggers these actions later.
        performDependentActions(getService());

        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after setupContentLayout, and after any dependent actions that onCreateView
        // already started.
        Localiser.INSTANCE.translateUi((ViewGroup)mRootView);

    }


    @Override
    public void onResume() {
        super.onResume();
        performDependentActions(getService());
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding clears the flag so the next re-show runs whenEverythingIsReady again.
        if (hidden) mWhenEverythingIsReadyRun = false;
        else {
            // Re-showing an existing fragment, so run the dependent actions again
            performDependentActions(getService());
        }
    }

    @Override
    public void onPause() {
        // Cleared before the pause so that onResume runs whenEverythingIsReady again.
        mWhenEverythingIsReadyRun = false;
        super.onPause();
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isServiceConnected() {
        return getService() != null;
    }

    public ToursServiceInterface getService() {
        // Null while detached. The host must be a BaseActivity, or this cast throws.
        return getActivity() == null ? null : ((BaseActivity)getActivity()).getService();
    }

    /**
     * Called from the host activity AFTER the service has been connected
     * @param service The model
     */
    public void serviceConnected(ToursServiceInterface service) {
        performDependentActions(service);
    }

    /**
     * Called from the host activity AFTER the service has been disconnected
     */
    public void serviceDisconnected() {
        // For optional override
    }

    /**
     * Actions which depend on all of
     * 1. The service being connected
     * 2. All the views having been created
     */
    private void performDependentActions(ToursServiceInterface service) {
        // Whichever happens last triggers the work: view creation, resume, re-show or service
        // connection. Earlier calls do nothing.
        if (service != null && mViewCreated) {
            // This also requires the host activity to report a bound service, so a detached
            // fragment does nothing.
            if (isServiceConnected()) {
                if (!mOneTimeSetupRun) {
                    mOneTimeSetupRun = true;
                    oneTimeSetup();
                    // The background colour is applied once, together with the one-time setup.
                    if(mRootView != null)
                        mRootView.setBackgroundColor(getService().getBackgroundColor());
                }
                if (!mWhenEverythingIsReadyRun) {
                    mWhenEverythingIsReadyRun = true;
                    whenEverythingIsReady(service);
                }
            }
        }
    }

    /**
     * Override this if at any time you want to refresh the UI entirely
     */
    public void contentUpdated() {}


    protected void showSettingsMenu() {
        final Activity activity = getActivity();
        ToursServiceInterface service = getService();
        if (activity == null || activity.isFinishing() || service == null) return;

        final AppConfiguration appConfiguration = service.getAppConfiguration();
        if (appConfiguration == null) return;

        // Without debug, no menu is shown and the update starts directly.
        if (!appConfiguration.debug) {
            ((MainActivity)activity).doUpdate();
            return;
        }

        final List<String> items = new ArrayList<>();
        if (appConfiguration.apiApp != null) {
            items.add(Localiser.INSTANCE.stringForIdentifier("App.DoUpdate"));
        }
        if (appConfiguration.debug) {
            items.add(Localiser.INSTANCE.stringForIdentifier("App.SendLogs"));
        }

        if (items.size() == 0) {
            // Nothing to show
        } else {
            // Cancel goes last. Tapping it matches neither branch below, so the dialog just
            // closes.
            items.add(Localiser.INSTANCE.stringForIdentifier("App.Cancel"));
            new AlertDialog.Builder(activity).setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String item = items.get(which);
                    // Choices are matched by their localised text, so the two strings must differ.
                    if (item.equals(Localiser.INSTANCE.stringForIdentifier("App.DoUpdate"))) {
                        ((MainActivity) activity).doUpdate();
                    } else if (item.equals(Localiser.INSTANCE.stringForIdentifier("App.SendLogs"))) {
                        sendDiagnostics();
                    }
                }
            }).show();
        }
    }

    private void sendDiagnostics() {
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        final ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getService().getDiagnosticsFiles()) {
            // The authority is the package name plus ".provider". It must match the FileProvider
            // declared for the app.
            final Uri uri =  FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // This lets the receiving app read the content URIs without any other permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier("App.SendLogs")));
    }



}
