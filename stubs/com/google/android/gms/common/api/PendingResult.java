// Stand-in for Play services' PendingResult: the stand-ins answer at once, so the result is handed to
// the callback as soon as it is set.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
