/*
 * Finds Cast receivers through the support MediaRouter, connects to a chosen one with a
 * GoogleApiClient, starts or rejoins the receiver app named by the app ID, and reports everything
 * to an AirCastListener as JSON. startScan registers the route callback; route changes rebuild the
 * device list, and selecting a non-default route stores its CastDevice and calls launchReceiver.
 * The client's onConnected then launches the app, or rejoins it after a suspension, and a
 * successful result creates the AirCastMediaPlayer that the playback methods forward to. Channels
 * register one message callback per namespace, and teardown disposes them, drops the player and
 * the client, and clears the session flags.
 */
package com.alvilin.ane.aircast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCastRouter {

	private static final String TAG = "AirCastRouter";
    
    /**
     * Created only by a successful launch or join result and set to null by teardown, so every
     * playback method checks it first.
     */
    private AirCastMediaPlayer mMediaPlayer;
    /**
     * Read from the selected route's extras and passed to CastOptions in launchReceiver; teardown
     * clears it.
     */
    private CastDevice mSelectedDevice;
    /**
     * Built anew by each launchReceiver; a null value means there is no session, and channels,
     * messages and status calls all go through it.
     */
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    /**
     * True once launching or joining succeeded; isConnected reports it, and teardown resets it
     * only while a client exists.
     */
    private boolean mApplicationStarted;
    /**
     * Set when the connection is suspended so that the next onConnected rejoins the running app
     * instead of launching it.
     */
    private boolean mWaitingForReconnect;
    /**
     * Guards startScan and stopScan so the route callback is never added or removed twice.
     */
    private Boolean mIsScanning = false;
    
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            onDeviceListChanged();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            onDeviceListChanged();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // isDefaultRoute reads the router's current selection rather than the route argument;
            // choosing the default route clears the device without launching anything.
            if (!isDefaultRoute()) {
                mSelectedDevice = getDevice(route);
                launchReceiver();
            } else {
                mSelectedDevice = null;
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // silent is true when the unselected route is not the default one, so leaving a Cast
            // route tears the session down without firing onAirCastDeviceDisconnected.
            teardown(!route.isDefault());
        }
    };

    private AirCastListener mListener;
    private Map<String, AirCastChannel> mChannels;
    private Context mContext;
    private String mAppId;

    public AirCastRouter(Context context, AirCastListener listener, String appId) {
    	AirCastLog.d(TAG, "AirCastRouter using app ID " + appId);
        mContext = context;
        mListener = listener;
        mAppId = appId;
        // Keyed by namespace, so each namespace has at most one channel.
        mChannels = new HashMap<String, AirCastChannel>();
        mMediaRouter = MediaRouter.getInstance(mContext);
        // Matches only routes that offer the Cast control category; the same selector drives
        // scanning and filters the device list.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST")
                .build();
    }
    
    /**
     * Looks for a route with the given ID, skipping the first entry of getRoutes(). It returns
     * true after selecting it and false when the ID is absent, when the list has one route or
     * none, or when selection throws.
     */
    public boolean selectRoute(String id) {
        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
        int total = routes.size();
        MediaRouter.RouteInfo route;

        if (total > 1) {
            for (int i = 1; i < total; i++) {
                route = routes.get(i);
                if (route.getId().equals(id)) {
                	try {
	                	// Selecting the default route first makes the next selectRoute a real
	                	// change. While the callback is registered, the unselected and selected
	                	// callbacks then run again and the receiver is relaunched.
	                	if (route.isSelected()) {
	                		// The route is already selected, reselect the default route
	                		mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
	                	}
	
	                	mMediaRouter.selectRoute(route);
	                    return true; // Found
                	} catch (Exception e) {
                		AirCastLog.e(TAG, "Route selection error: " + e.getMessage());
                		return false; // Error
                	}
                }
            }
        }

        AirCastLog.w(TAG, "Route does not exist!");
        return false; // Not found
    }
    
    /**
     * The flag is set only after addCallback succeeds, so a failed start can be retried.
     */
    public void startScan() {
    	if (!mIsScanning) {
	    	try {
		        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	            mIsScanning = true;
	            
	            AirCastLog.d(TAG, "Started scanning...");
	            
	            // Pushes the routes already known right away instead of waiting for the next
	            // route-added event.
	            onDeviceListChanged();
	    	} catch (Exception e) {
	    		AirCastLog.e(TAG, "startScan error: " + e.getMessage());
	    	}
    	}
    }

    /**
     * Removing the callback also stops onRouteSelected, so a route chosen while not scanning does
     * not launch the receiver.
     */
    public void stopScan() {
        if (mIsScanning) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mIsScanning = false;
            
            AirCastLog.d(TAG, "Stopped scanning");
        }
    }

    public void onMediaStatusChanged() {
	    mListener.onAirCastMediaStatusChanged(getMediaStatus());
    }

    /**
     * Rebuilds the whole list on every add or remove rather than sending a difference. For
     * example, with two Cast devices and one route without the Cast category, the listener gets an
     * array of two objects.
     */
    private void onDeviceListChanged() {
        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
        JSONArray jsonRoutes = new JSONArray();

        int total = routes.size();
        MediaRouter.RouteInfo route;

        for (int i = 0; i < total; i++) {
            route = routes.get(i);
            if (route.matchesSelector(mMediaRouteSelector)) {
                jsonRoutes.put(toJson(route));
            }
        }

        mListener.onAirCastDeviceListChanged(jsonRoutes);
    }

    /**
     * Always returns an object. The Cast fields and icons appear only when the route's extras
     * yield a CastDevice. A JSONException midway is logged, and the object is returned with
     * whatever was put before the failure.
     */
    protected JSONObject toJson(MediaRouter.RouteInfo route) {
        JSONObject jsonRoute = new JSONObject();

        try {
            jsonRoute.put("deviceID", route.getId());
            jsonRoute.put("friendlyName", route.getName());
            jsonRoute.put("manufacturer", route.getDescription());

            CastDevice chromecast = getDevice(route);
            if (chromecast != null) {
                JSONObject jsonIcon;
                WebImage icon;

                jsonRoute.put("modelName", chromecast.getModelName());
                jsonRoute.put("ipAddress", chromecast.getIpAddress());
                jsonRoute.put("servicePort", chromecast.getServicePort());

                JSONArray jsonIcons = new JSONArray();
                List<WebImage> icons = chromecast.getIcons();
                int iconCount = icons.size();

                // Each icon becomes an object with its width, height and URL, in the order the
                // device lists them.
                for (int j = 0; j < iconCount; j++) {
                    jsonIcon = new JSONObject();
                    icon = icons.get(j);
                    jsonIcon.put("width", icon.getWidth());
                    jsonIcon.put("height", icon.getHeight());
                    jsonIcon.put("url", icon.getUrl());
                    jsonIcons.put(jsonIcon);
                }

                jsonRoute.put("icons", jsonIcons);
            }
        } catch (JSONException e) {
        	AirCastLog.d(TAG, "getRoute error: " + e.getMessage());
        }

        return jsonRoute;
    }

    /**
     * Returns an object with "status" (the receiver's application status, present only while
     * connected) and "mediaStatus". The volume keys are put into the object the player returns.
     */
    public JSONObject getMediaStatus() {
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonMediaStatus = new JSONObject();

        try {
            // Without a player, mediaStatus holds only volume and isMuted; without a connection, neither.
            if (hasMediaPlayer()) {
                jsonMediaStatus = mMediaPlayer.getMediaStatus();
            }

            // Add volume status
            if (isApiClientConnected()) {
                jsonMediaStatus.put("volume", Cast.CastApi.getVolume(mApiClient));
                jsonMediaStatus.put("isMuted", Cast.CastApi.isMute(mApiClient));

                jsonResult.put("status", Cast.CastApi.getApplicationStatus(mApiClient));
            }
            jsonResult.put("mediaStatus", jsonMediaStatus);
        } catch (JSONException e) {
        	AirCastLog.e(TAG, "Unable to get media status", e);
        }

        return jsonResult;
    }
    
    /**
     * Does nothing while the client is disconnected; an IOException from the request is logged and
     * not rethrown.
     */
    public void requestStatus() {
    	try {
    		if (isApiClientConnected()) {
    			Cast.CastApi.requestStatus(mApiClient);
    		}
    	} catch (IOException e) {
    		AirCastLog.e(TAG, "requestStatus: " + e.getMessage());
    	}
    }

    /**
     * Returns null when the route's extras hold no CastDevice, which is how toJson tells Cast
     * routes from others.
     */
    private CastDevice getDevice(MediaRouter.RouteInfo route) {
    	return CastDevice.getFromBundle(route.getExtras());
    }

    private Boolean isApiClientConnected() {
        return mApiClient != null && mApiClient.isConnected();
    }

    /**
     * Reports whether the receiver app was started or joined, not whether the client is connected.
     */
    public Boolean isConnected() {
        return mApplicationStarted;
    }

    /**
     * Builds the Cast listener and the connection handlers, configures CastOptions with the
     * selected device, and connects. The outcome arrives later in ConnectionCallbacks or
     * ConnectionFailedListener. Any exception while building is logged.
     */
    private void launchReceiver() {
    	AirCastLog.d(TAG, "Launching receiver...");
        
    	try {
            mCastListener = new Cast.Listener() {

        	    @Override
                public void onApplicationDisconnected(int errorCode) {
        	    	AirCastLog.d(TAG, "onApplicationDisconnected(" + errorCode + ")");
                    teardown();
                }

                @Override
                public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
                	AirCastLog.d(TAG, "onApplicationMetadataChanged()");

                    // Registers a channel for every namespace the receiver app advertises;
                    // createChannel skips namespaces it already has, so repeated metadata adds no
                    // duplicates.
                    if (applicationMetadata != null) {
	                    List<String> namespaces = applicationMetadata.getSupportedNamespaces();
	                    int numNamespaces = namespaces.size();
	
	                    for (int i = 0; i < numNamespaces; i++) {
	                        createChannel(namespaces.get(i));
	                    }
                    }
                }

                @Override
                public void onApplicationStatusChanged() {
                    // Status and volume changes are both forwarded as a full getMediaStatus
                    // snapshot, but only while the client is connected.
                    if (isApiClientConnected()) {
                    	AirCastLog.d(TAG, "onApplicationStatusChanged() " + Cast.CastApi.getApplicationStatus(mApiClient));
                    	onMediaStatusChanged();
                    }
                }

                @Override
                public void onVolumeChanged() {
                    if (isApiClientConnected()) {
                    	AirCastLog.d(TAG, "onVolumeChanged() " + Cast.CastApi.getVolume(mApiClient));
                        onMediaStatusChanged();
                    }
                }
            };

            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();

            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(mSelectedDevice, mCastListener);
            // Cast verbose logging follows the same switch as AirCastLog.
            apiOptionsBuilder.setVerboseLoggingEnabled(AirCastLog.enabled);

            mApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();

            mApiClient.connect();
        } catch (Exception e) {
        	AirCastLog.e(TAG, "launchReceiver failed: " + e.getMessage());
        }
    }

    /**
     * Runs only when a Cast route is selected and a client exists. Relaunch is turned off, so an
     * app already running with this ID is joined rather than restarted.
     */
    private void launchApplication() {
    	if (mApiClient != null && !isDefaultRoute()) {
	    	AirCastLog.d(TAG, "launchApplication()");

            LaunchOptions launchOptions = new LaunchOptions();
            launchOptions.setRelaunchIfRunning(false);

            Cast.CastApi.launchApplication(mApiClient, mAppId, launchOptions)
                    .setResultCallback(new ApplicationConnectionResultCallback());
    	}
    }

    /**
     * Used after a reconnect; it shares the result callback with launching, so success builds a
     * new player for the returned session ID.
     */
    private void joinApplication() {
    	if (mApiClient != null) {
	    	AirCastLog.d(TAG, "joinApplication()");
	        Cast.CastApi.joinApplication(mApiClient, mAppId).setResultCallback(new ApplicationConnectionResultCallback());
    	}
    }

    /**
     * Leaving disconnects from the receiver app but leaves it running, while stopApplication below
     * stops it. Both detach the player on success but keep the player and the client.
     */
    public void leaveApplication() {
    	if (isApiClientConnected()) {
    		AirCastLog.d(TAG, "leaveApplication()");

            Cast.CastApi.leaveApplication(mApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                    if (result.isSuccess()) {
                        if (hasMediaPlayer()) {
                            mMediaPlayer.detachMediaPlayer();
                        }
                    } else {
                    	AirCastLog.e(TAG, "leave application failed");
                    }
                }
            });
    	}
    }

    public void stopApplication() {
    	if (isApiClientConnected()) {
    		AirCastLog.d(TAG, "stopApplication()");

            Cast.CastApi.stopApplication(mApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                    if (result.isSuccess()) {
                        if (hasMediaPlayer()) {
                            mMediaPlayer.detachMediaPlayer();
                        }
                    } else {
                    	AirCastLog.e(TAG, "stop application failed");
                    }
                }
            });
    	}
    }

    private void teardown() {
        teardown(false);
    }

    /**
     * Channels are disposed first because dispose still needs mApiClient, which is set to null
     * further down. The disconnect notice fires only when silent is false and the current
     * selection is not the default route.
     */
    private void teardown(Boolean silent) {
        if (mChannels.size() > 0) {
            for (Map.Entry<String, AirCastChannel> entry : mChannels.entrySet()) {
            	entry.getValue().dispose();
            }
            mChannels.clear();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.detachMediaPlayer();
            mMediaPlayer = null;
        }

        if (mApiClient != null) {
            mApplicationStarted = false;

            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }

            mApiClient = null;
        }

        mSelectedDevice = null;
        mWaitingForReconnect = false;
        
        if (!isDefaultRoute() && !silent) {
            mListener.onAirCastDeviceDisconnected();
        }
    }

    /**
     * Does nothing while disconnected. Send failures are logged from the async result, and an
     * exception from the send call is logged as well.
     */
    public void sendMessage(String namespace, String message) {
    	if (isApiClientConnected()) {
    		try {
	    		Cast.CastApi.sendMessage(mApiClient, namespace, message)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                        	AirCastLog.e(TAG, "Unable to send message");
                                        }
                                    }
                                });
    		} catch (Exception e) {
    			AirCastLog.e(TAG, "Exception while sending message" + e.getMessage());
    		}
    		
    		// Make sure a channel exists for this namespace
    		createChannel(namespace);
    	}
    }

    /**
     * Needs a client, because the channel registers its callback through mApiClient. Registration
     * errors are logged inside the constructor, so this call does not throw them.
     */
    public void createChannel(String namespace) {
        if (mApiClient != null && !mChannels.containsKey(namespace)) {
        	mChannels.put(namespace, new AirCastChannel(namespace));
        }
    }

    /**
     * Binds one namespace to the client. The constructor registers it as the message receiver, and
     * dispose unregisters it.
     */
    class AirCastChannel implements Cast.MessageReceivedCallback {

        private String mNamespace;

        public AirCastChannel(String namespace) {
            mNamespace = namespace;

            try {
                Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mNamespace, this);
            } catch (IOException e) {
            	AirCastLog.e(TAG, "Unable to create channel for " + namespace, e);
            } catch (IllegalArgumentException e) {
            	AirCastLog.e(TAG, "Unable to create channel for " + namespace, e);
        	} catch (IllegalStateException e) {
            	AirCastLog.e(TAG, "Unable to create channel for " + namespace, e);
        	}
        }

        public String getNamespace() {
            return mNamespace;
        }

        public void dispose() {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mNamespace);
            } catch (IOException e) {
            	AirCastLog.e(TAG, "Unable to dispose of channel for " + mNamespace, e);
            } catch (IllegalArgumentException e) {
            	AirCastLog.e(TAG, "Unable to dispose of channel for " + mNamespace, e);
        	}
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        	AirCastLog.d(TAG, "onMessageReceived: " + message);

            JSONObject jsonMessage = new JSONObject();

            try {
                jsonMessage.put("protocol", namespace);
                jsonMessage.put("event", message);
            } catch (JSONException e) {
            	AirCastLog.e(TAG, "onMessageReceived parse error", e);
            }

            mListener.onAirCastMessageReceived(jsonMessage);
        }
    }
    
    /**
     * Forwards to the player; without one the request is silently dropped.
     */
    public void load(
            String url,
            String thumbnailUrl,
            String title,
            String subtitle,
            String contentType,
            Long startTime,
            Boolean autoPlay
    ) {
        AirCastLog.d(TAG, "load(...)");
        if (hasMediaPlayer()) {
            mMediaPlayer.load(
                    url,
                    thumbnailUrl,
                    title,
                    subtitle,
                    contentType,
                    startTime,
                    autoPlay
            );
        }
    }
    
    public void pause() {
        AirCastLog.d(TAG, "pause()");
        if (hasMediaPlayer()) {
        	mMediaPlayer.pause();
        }
    }
    
    public void stop() {
        AirCastLog.d(TAG, "stop()");
        if (hasMediaPlayer()) {
        	mMediaPlayer.stop();
        }
    }

    public void play() {
        AirCastLog.d(TAG, "play()");
        if (hasMediaPlayer()) {
        	mMediaPlayer.play();
        }
    }

    public void seek(long value) {
        AirCastLog.d(TAG, "seek(" + value + ")");
        if (hasMediaPlayer()) {
        	mMediaPlayer.seek(value);
        }
    }
    
    public void setVolume(double value) {
        AirCastLog.d(TAG, "setVolume(" + value + ")");
    	if (hasMediaPlayer()) {
    		mMediaPlayer.setVolume(value);
    	}
    }
    
    /**
     * Returns false when no player exists.
     */
    public Boolean isPlaying() {
    	AirCastLog.d(TAG, "isPlaying()");
        return hasMediaPlayer() ? mMediaPlayer.isPlaying() : false;
    }
    
    private boolean hasMediaPlayer() {
    	return mMediaPlayer != null;
    }
    
    /**
     * Compares the router's default route with its current selection, independent of any callback
     * argument.
     */
    private boolean isDefaultRoute() {
    	return mMediaRouter.getDefaultRoute().equals(mMediaRouter.getSelectedRoute());
    }
    
    /**
     * Drives the second step after launchReceiver: a fresh connection launches the app, and a
     * reconnection rejoins it.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {
        	AirCastLog.d(TAG, "onConnected");

        	if (mApiClient != null) {
                try {
                    if (mWaitingForReconnect) {
                        mWaitingForReconnect = false;

                        // Check if the receiver app is still running
                        if (
                                connectionHint != null &&
                                connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)
                        ) {
                        	AirCastLog.d(TAG, "App is no longer running");
                            teardown();
                        } else {
                            // Rejoin where we left off
                            joinApplication();
                            if (mMediaPlayer != null) {
                            	mMediaPlayer.attachMediaPlayer();
                            }
                        }
                    // Launch the application
                    } else {
                        launchApplication();
                    }
                } catch (Exception e) {
                	AirCastLog.e(TAG, "Failed to launch application" + e.getMessage());
                }
        	}
        }

        @Override
        public void onConnectionSuspended(int cause) {
        	AirCastLog.d(TAG, "onConnectionSuspended");
            mWaitingForReconnect = true;
            if (mMediaPlayer != null) {
                mMediaPlayer.detachMediaPlayer();
            }
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            AirCastLog.e(TAG, "onConnectionFailed ");
            teardown();
        }
    }

    /**
     * Shared by launch and join. Success marks the app as started and replaces the player with one
     * bound to the new session ID. Failure tears down the session.
     */
    private final class ApplicationConnectionResultCallback implements ResultCallback<Cast.ApplicationConnectionResult> {
        @Override
        public void onResult(Cast.ApplicationConnectionResult result) {
            Status status = result.getStatus();

            if (status.isSuccess()) {
                mApplicationStarted = true;

                // Create the media player
                mMediaPlayer = new AirCastMediaPlayer(mApiClient, AirCastRouter.this, result.getSessionId());
                // The listener receives the JSON for whichever route the router now has selected.
                mListener.onAirCastDeviceConnected(toJson(mMediaRouter.getSelectedRoute()));
            } else {
            	AirCastLog.e(TAG, "Couldn't launch application");
                teardown();
            }
        }
    }
}
