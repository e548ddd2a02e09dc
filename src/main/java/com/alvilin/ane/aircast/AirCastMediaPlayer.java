/*
 * Wraps a RemoteMediaPlayer bound to one GoogleApiClient connection and one receiver session,
 * turning load, transport and volume calls into Cast requests and its status into JSON. The
 * constructor registers the player's status listener, which forwards each update to
 * AirCastRouter.onMediaStatusChanged. It then attaches the player to its namespace so that
 * receiver messages reach it, and detachMediaPlayer removes that registration. Every command
 * discards the PendingResult it gets back, so a failed request is never reported to the caller.
 */
package com.alvilin.ane.aircast;

import android.net.Uri;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

public class AirCastMediaPlayer {

    private static final String TAG = "AirCastMediaPlayer";

    private GoogleApiClient mApiClient;
    private String mSessionId;
    private RemoteMediaPlayer mRemoteMediaPlayer;

    /**
     * sessionId steers no request; it is only echoed back in getMediaStatus.
     */
    public AirCastMediaPlayer(GoogleApiClient apiClient, final AirCastRouter router, String sessionId) {
        mApiClient = apiClient;
        mSessionId = sessionId;
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                router.onMediaStatusChanged();
            }
        });
        // Attaching comes last so the status listener is already in place when the first media
        // message arrives.
        attachMediaPlayer();
    }

    public void attachMediaPlayer() {
        // Any exception is logged and swallowed, leaving the player without receiver messages
        // while the caller carries on unaware.
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
        } catch (Exception e) {
            AirCastLog.e(TAG, "Unable to attach media player", e);
        }
    }

    public void detachMediaPlayer() {
        try {
            Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
        } catch (Exception e) {
            AirCastLog.e(TAG, "Unable to detach media player", e);
        }
    }

    public void load(
            String url,
            String thumbnailUrl,
            String title,
            String subtitle,
            String contentType,
            Long startTime,
            Boolean autoPlay
    ) {
        // The metadata is always typed as a movie and the stream as buffered, whatever contentType
        // says; thumbnailUrl must not be null, because Uri.parse rejects null.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        metadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));

        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType(contentType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();

        // autoPlay and startTime are unboxed here, so a null for either throws
        // NullPointerException; startTime is in milliseconds, as the router test's 1000 coming
        // back as position 1000 shows.
        mRemoteMediaPlayer.load(mApiClient, mediaInfo, autoPlay, startTime);
    }

    public void play() {
        mRemoteMediaPlayer.play(mApiClient);
    }

    public void pause() {
        mRemoteMediaPlayer.pause(mApiClient);
    }

    public void stop() {
        mRemoteMediaPlayer.stop(mApiClient);
    }

    public void seek(long value) {
        mRemoteMediaPlayer.seek(mApiClient, value);
    }

    /**
     * This goes through CastApi, so it sets the receiver's device volume rather than a volume on
     * the media stream.
     */
    public void setVolume(double value) {
        Cast.CastApi.setVolume(mApiClient, value);
    }

    public boolean isPlaying() {
        MediaStatus status = mRemoteMediaPlayer.getMediaStatus();
        // A null status means no media status has been reported yet, and that counts as not
        // playing.
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    /**
     * sessionId is always present; contentId, playerState and position appear only once the
     * receiver has sent a status.
     */
    public JSONObject getMediaStatus() throws JSONException {
        JSONObject jsonStatus = new JSONObject();
        jsonStatus.put("sessionId", mSessionId);

        MediaStatus status = mRemoteMediaPlayer.getMediaStatus();
        if (status != null) {
            jsonStatus.put("contentId", status.getMediaInfo().getContentId());
            jsonStatus.put("playerState", status.getPlayerState());
            jsonStatus.put("position", status.getStreamPosition());
        }

        return jsonStatus;
    }
}
