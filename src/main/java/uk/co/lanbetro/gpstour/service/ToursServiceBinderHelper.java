/*
 * Binds ToursService inside the same process and passes it to a listener when the connection comes
 * up or goes down. mBound records whether bindService succeeded, so unbinding only happens after a
 * successful bind. The system does not call onServiceDisconnected after an explicit unbind, so
 * doUnbindService tells the listener itself.
 */
package uk.co.lanbetro.gpstour.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Binds ToursService and hands it to a listener once it is connected
 */
public class ToursServiceBinderHelper {

    public interface ServiceConnectionListener {
        void serviceConnected(ToursServiceInterface service);
        void serviceDisconnected();
    }

    private ToursService mService;
    private ServiceConnectionListener mListener;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only works for a local binder from ToursService in this process.
            mService = ((ToursService.LocalBinder) binder).getService();
            if (mListener != null) mListener.serviceConnected(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (mListener != null) mListener.serviceDisconnected();
        }
    };

    public void doBindService(Context context, ServiceConnectionListener listener) {
        // The listener is replaced even when already bound; a new listener is then not told about
        // the existing connection until the next connect event.
        mListener = listener;
        if (mBound) return;
        // If bindService fails, mBound stays false, so a later call tries again.
        mBound = context.bindService(new Intent(context, ToursService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService(Context context) {
        if (!mBound) return;
        context.unbindService(mConnection);
        mBound = false;
        mService = null;
        if (mListener != null) mListener.serviceDisconnected();
    }

    @Nullable
    public ToursService getService() {
        // Null before the first connection and after an unbind or disconnect.
        return mService;
    }
}
