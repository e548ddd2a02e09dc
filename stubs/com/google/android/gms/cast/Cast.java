// Stand-in for Play services' Cast API, which no registry here serves: each call acts at once, on the
// caller's thread, on the CastDevice that the client is connected to, and tells the client's listener.
// The receiver app on that device announces the device's namespaces and answers each message with the
// same text on the same namespace.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>();
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    private static final int APPLICATION_NOT_RUNNING = 2005;

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static final class ApplicationConnectionResult implements Result {
        private final Status mStatus;
        private final String mSessionId;

        ApplicationConnectionResult(Status status, String sessionId) {
            mStatus = status;
            mSessionId = sessionId;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public String getSessionId() {
            return mSessionId;
        }
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;
        boolean mVerboseLogging;

        private CastOptions(CastDevice device, Listener listener) {
            mDevice = device;
            mListener = listener;
        }

        public CastDevice getDevice() {
            return mDevice;
        }

        public boolean isVerboseLoggingEnabled() {
            return mVerboseLogging;
        }

        public static final class Builder {
            private final CastOptions mOptions;

            public Builder(CastDevice device, Listener listener) {
                mOptions = new CastOptions(device, listener);
            }

            public Builder setVerboseLoggingEnabled(boolean enabled) {
                mOptions.mVerboseLogging = enabled;
                return this;
            }

            public CastOptions build() {
                return mOptions;
            }
        }
    }

    public static final class CastApi {

        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String appId, LaunchOptions options) {
            CastDevice device = device(client);
            if (!appId.isEmpty() && (options.mRelaunchIfRunning || !appId.equals(device.mAppId))) {
                device.mAppId = appId;
                device.mSessionId = UUID.randomUUID().toString();
            }
            return joinApplication(client, appId);
        }

        public static PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String appId) {
            CastDevice device = device(client);
            if (!appId.equals(device.mAppId)) {
                return new PendingResult<>(new ApplicationConnectionResult(new Status(APPLICATION_NOT_RUNNING), null));
            }
            Listener listener = client.getCastOptions().mListener;
            listener.onApplicationMetadataChanged(new ApplicationMetadata(device.mNamespaces));
            listener.onApplicationStatusChanged();
            return new PendingResult<>(new ApplicationConnectionResult(new Status(0), device.mSessionId));
        }

        /**
         * Here this only returns success; Play services would disconnect this sender from the
         * receiver app and leave the app running.
         */
        public static PendingResult<Status> leaveApplication(GoogleApiClient client) {
            return new PendingResult<>(new Status(0));
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient client) {
            device(client).endApplication(client);
            return new PendingResult<>(new Status(0));
        }

        /**
         * Play services return the status text the receiver app set; this stub builds it from the
         * app id plus " is running".
         */
        public static String getApplicationStatus(GoogleApiClient client) {
            String appId = device(client).mAppId;
            return appId == null ? null : appId + " is running";
        }

        /**
         * In Play services this only sends a request, and the listener hears the receiver's reply
         * later.
         */
        public static void requestStatus(GoogleApiClient client) throws IOException {
            client.getCastOptions().mListener.onApplicationStatusChanged();
        }

        public static double getVolume(GoogleApiClient client) {
            return device(client).mVolume;
        }

        public static boolean isMute(GoogleApiClient client) {
            return device(client).mMuted;
        }

        /**
         * No range check here, unlike Play services, which throws IllegalArgumentException for a
         * volume outside 0 to 1.
         */
        public static void setVolume(GoogleApiClient client, double volume) {
            CastDevice device = device(client);
            device.mVolume = volume;
            for (GoogleApiClient sender : device.senders()) {
                sender.getCastOptions().mListener.onVolumeChanged();
            }
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callback) throws IOException {
            channels(client).put(namespace, callback);
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            channels(client).remove(namespace);
        }

        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            MessageReceivedCallback callback = channels(client).get(namespace);
            if (callback != null) {
                callback.onMessageReceived(device(client), namespace, message);
            }
            return new PendingResult<>(new Status(0));
        }

        private static CastDevice device(GoogleApiClient client) {
            return client.getCastOptions().mDevice;
        }

        private static Map<String, MessageReceivedCallback> channels(GoogleApiClient client) {
            Map<String, MessageReceivedCallback> channels = device(client).mSenders.get(client);
            if (channels == null) {
                throw new IllegalStateException("Not connected to a device");
            }
            return channels;
        }
    }
}
