// Stand-in for Play services' LaunchOptions: whether a launch restarts an app that already runs.
package com.google.android.gms.cast;

public final class LaunchOptions {

    boolean mRelaunchIfRunning;

    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
        mRelaunchIfRunning = relaunchIfRunning;
    }
}
