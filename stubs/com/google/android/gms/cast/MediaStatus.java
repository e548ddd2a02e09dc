// Stand-in for Play services' MediaStatus: the state of the receiver's media session.
package com.google.android.gms.cast;

public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    private final MediaInfo mMediaInfo;
    /**
     * The stub's player sets this directly; nothing parses it from messages.
     */
    int mPlayerState;
    long mStreamPosition;

    MediaStatus(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }
}
