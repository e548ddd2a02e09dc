// Stand-in for Play services' CastDevice: a cast device on the network. It holds its receiver's state
// (the running app and its session, volume, mute) and the senders connected to it, each with its
// message callbacks by namespace. The public constructor and the methods from connect on are the
// network side, which GoogleApiClient, the tests and the example drive.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.WebImage;

import java.io.Serializable;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CastDevice implements Serializable {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mModelName;
    private final Inet4Address mIpAddress;
    private final int mServicePort;
    private final List<WebImage> mIcons;
    final List<String> mNamespaces;
    final Map<GoogleApiClient, Map<String, Cast.MessageReceivedCallback>> mSenders = new LinkedHashMap<>();
    String mAppId;
    String mSessionId;
    double mVolume = 1;
    boolean mMuted;

    public CastDevice(String modelName, Inet4Address ipAddress, int servicePort, List<WebImage> icons,
            List<String> namespaces) {
        mModelName = modelName;
        mIpAddress = ipAddress;
        mServicePort = servicePort;
        mIcons = icons;
        mNamespaces = namespaces;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getModelName() {
        return mModelName;
    }

    public Inet4Address getIpAddress() {
        return mIpAddress;
    }

    public int getServicePort() {
        return mServicePort;
    }

    public List<WebImage> getIcons() {
        return mIcons;
    }

    public void connect(GoogleApiClient sender) {
        mSenders.put(sender, new HashMap<String, Cast.MessageReceivedCallback>());
    }

    public void disconnect(GoogleApiClient sender) {
        mSenders.remove(sender);
    }

    // The receiver app ends: each connected sender but the one that stopped it hears so.
    public void endApplication() {
        endApplication(null);
    }

    void endApplication(GoogleApiClient stoppedBy) {
        mAppId = null;
        mSessionId = null;
        for (GoogleApiClient sender : senders()) {
            if (sender != stoppedBy && sender.isConnected()) {
                sender.getCastOptions().mListener.onApplicationDisconnected(0);
            }
        }
    }

    // The network drops every sender's connection, and then brings it back.
    public void dropConnections() {
        for (GoogleApiClient sender : senders()) {
            sender.suspend(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        }
    }

    public void restoreConnections() {
        Bundle connectionHint = new Bundle();
        connectionHint.putBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING, mAppId == null);
        for (GoogleApiClient sender : senders()) {
            sender.resume(connectionHint);
        }
    }

    List<GoogleApiClient> senders() {
        return new ArrayList<>(mSenders.keySet());
    }
}
