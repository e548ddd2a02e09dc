// Stand-in for Play services' RemoteMediaPlayer, standing for the receiver's media session: each command
// changes the session, then sends a status message on the media namespace. The stand-in receiver answers
// it back, and onMessageReceived tells the status listener, so a detached player hears no status.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;

public final class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    private OnStatusUpdatedListener mListener;
    private MediaStatus mStatus;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mStatus;
    }

    public void load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        mStatus = new MediaStatus(mediaInfo);
        mStatus.mStreamPosition = playPosition;
        setPlayerState(client, autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void play(GoogleApiClient client) {
        setPlayerState(client, MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause(GoogleApiClient client) {
        setPlayerState(client, MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void stop(GoogleApiClient client) {
        setPlayerState(client, MediaStatus.PLAYER_STATE_IDLE);
    }

    public void seek(GoogleApiClient client, long position) {
        if (mStatus != null) {
            mStatus.mStreamPosition = position;
            setPlayerState(client, mStatus.mPlayerState);
        }
    }

    private void setPlayerState(GoogleApiClient client, int playerState) {
        if (mStatus != null) {
            mStatus.mPlayerState = playerState;
            Cast.CastApi.sendMessage(client, getNamespace(), "{\"type\":\"MEDIA_STATUS\",\"playerState\":"
                    + playerState + ",\"currentTime\":" + mStatus.mStreamPosition + "}");
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        if (mListener != null) {
            mListener.onStatusUpdated();
        }
    }
}
