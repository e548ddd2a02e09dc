// Stand-in for Play services' GoogleApiClient: a sender's connection to the cast device named in its
// Cast options, made and lost on the caller's thread. suspend and resume are the network side, which
// CastDevice drives.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Cast.CastOptions mCastOptions;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mCastOptions = builder.mCastOptions;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public Cast.CastOptions getCastOptions() {
        return mCastOptions;
    }

    /**
     * Connects synchronously, so the failure listeners or onConnected run before connect returns.
     * Play services connects in the background and calls back later.
     */
    public void connect() {
        CastDevice device = mCastOptions == null ? null : mCastOptions.getDevice();
        if (device == null) {
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_INVALID));
            }
            return;
        }
        if (mCastOptions.isVerboseLoggingEnabled()) {
            Log.v("Cast", "Connecting to " + device.getModelName());
        }
        device.connect(this);
        resume(null);
    }

    public void disconnect() {
        mConnected = false;
        mCastOptions.getDevice().disconnect(this);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void suspend(int cause) {
        mConnected = false;
        for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
            callbacks.onConnectionSuspended(cause);
        }
    }

    public void resume(Bundle connectionHint) {
        mConnected = true;
        for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
            callbacks.onConnected(connectionHint);
        }
    }

    public static final class Builder {
        private Cast.CastOptions mCastOptions;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The api argument is ignored and only the options are kept, so a second call replaces the
         * earlier options.
         */
        public Builder addApi(Api<Cast.CastOptions> api, Cast.CastOptions options) {
            mCastOptions = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
