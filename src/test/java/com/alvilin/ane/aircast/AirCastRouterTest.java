/*
 * Checks AirCastRouter through the events a PrintingListener records, each one a callback name
 * followed by its JSON. setUp publishes a cast route "tv" with the chat namespace and a non-cast
 * route "speaker", then builds a router for app id APP that is already scanning, so each test
 * starts with one deviceListChanged event. The tests cover route reporting, connecting and
 * launching, failures that tear down, media commands before and after connecting, application
 * status, message echo on channels, leaving versus stopping, dropped connections and the log
 * switch. Most assertions read the last event, so the order in which calls fire callbacks matters.
 */
package com.alvilin.ane.aircast;

import static com.alvilin.ane.aircast.AirCastExample.CHAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AirCastRouterTest {

    /**
     * mEvents shares this listener's list, so each test can clear or count it directly.
     */
    private final AirCastExample.PrintingListener mListener = new AirCastExample.PrintingListener();
    private final List<String> mEvents = mListener.events;
    private MediaRouter mMediaRouter;
    private CastDevice mDevice;
    private AirCastRouter mRouter;

    @Before
    public void setUp() throws Exception {
        mMediaRouter = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        mDevice = AirCastExample.device("TV", 2, CHAT);
        AirCastExample.publish(mMediaRouter, "tv", mDevice);
        AirCastExample.publish(mMediaRouter, "speaker", null);
        mRouter = scanningRouter("APP");
    }

    /**
     * Each call makes a new router on the same listener, so events from every router in a test
     * land in one list.
     */
    private AirCastRouter scanningRouter(String appId) {
        AirCastRouter router = new AirCastRouter(RuntimeEnvironment.getApplication(), mListener, appId);
        router.startScan();
        return router;
    }

    private String last() {
        return mEvents.get(mEvents.size() - 1);
    }

    private JSONObject lastMediaStatus() throws Exception {
        // Strips the event name and returns the nested mediaStatus object; it throws if the last
        // event is not a mediaStatusChanged that carries that key.
        return new JSONObject(last().substring("mediaStatusChanged ".length())).getJSONObject("mediaStatus");
    }

    @Test
    public void reportsCastRoutesWhileScanning() throws Exception {
        // The media router holds three routes (the default phone route, tv and speaker), but only
        // tv is reported, because only it carries a cast device.
        JSONArray routes = new JSONArray(last().substring("deviceListChanged ".length()));
        assertEquals(1, routes.length());
        JSONObject tv = routes.getJSONObject(0);
        assertEquals("tv", tv.getString("deviceID"));
        assertEquals("TV", tv.getString("modelName"));
        assertEquals(8009, tv.getInt("servicePort"));
        assertEquals(48, tv.getJSONArray("icons").getJSONObject(0).getInt("width"));

        // A route added while scanning must appear in the next list, and removing it must drop it
        // again.
        MediaRouter.RouteInfo radio = AirCastExample.publish(mMediaRouter, "radio", AirCastExample.device("Radio", 3));
        assertTrue(last().contains("\"radio\""));
        mMediaRouter.removeRoute(radio);
        assertFalse(last().contains("\"radio\""));
        // After stopScan the router must ignore route changes, so publishing radio again leaves
        // the event count unchanged.
        mRouter.stopScan();
        int count = mEvents.size();
        AirCastExample.publish(mMediaRouter, "radio", AirCastExample.device("Radio", 3));
        assertEquals(count, mEvents.size());
    }

    @Test
    public void selectRouteConnectsAndLaunchesTheApp() {
        // An unknown id fails without connecting; selecting the already connected tv again still
        // succeeds and reports deviceConnected, with no disconnect in between.
        assertFalse(mRouter.selectRoute("unknown"));
        assertFalse(mRouter.isConnected());

        assertTrue(mRouter.selectRoute("tv"));
        assertTrue(last().startsWith("deviceConnected {\"deviceID\":\"tv\""));
        assertTrue(mRouter.isConnected());

        mEvents.clear();
        assertTrue(mRouter.selectRoute("tv"));
        assertTrue(last().startsWith("deviceConnected"));
        assertFalse(mEvents.contains("deviceDisconnected"));
    }

    @Test
    public void failedLaunchOrConnectionTearsDown() {
        // With an empty app id the launch cannot succeed, and the router must end in
        // deviceDisconnected.
        AirCastRouter noApp = scanningRouter("");
        noApp.selectRoute("tv");
        assertEquals("deviceDisconnected", last());
        assertFalse(noApp.isConnected());

        mEvents.clear();
        // speaker carries no CastDevice, so connecting to it fails and must also report a
        // disconnect.
        mRouter.selectRoute("speaker");
        assertEquals("deviceDisconnected", last());
        assertFalse(mRouter.isConnected());
    }

    @Test
    public void mediaCommandsControlTheReceiver() throws Exception {
        // Before any connection, load and play must neither throw nor emit events, so only the
        // initial device list is recorded.
        mRouter.load("http://127.0.0.1/a.mp4", "http://127.0.0.1/a.jpg", "A", "B", "video/mp4", 0L, true);
        mRouter.play();
        assertFalse(mRouter.isPlaying());
        assertTrue(mEvents.get(0).startsWith("deviceListChanged"));
        assertEquals(1, mEvents.size());

        mRouter.selectRoute("tv");
        // A start time of 1000 with autoplay is expected to give playerState 2 alongside isPlaying
        // true, and position 1000.
        mRouter.load("http://127.0.0.1/a.mp4", "http://127.0.0.1/a.jpg", "A", "B", "video/mp4", 1000L, true);
        assertTrue(mRouter.isPlaying());
        JSONObject status = lastMediaStatus();
        assertEquals("http://127.0.0.1/a.mp4", status.getString("contentId"));
        assertEquals(2, status.getInt("playerState"));
        assertEquals(1000, status.getLong("position"));
        // The router's status carries isMuted and volume, keys that
        // AirCastMediaPlayer.getMediaStatus does not add itself.
        assertFalse(status.getBoolean("isMuted"));

        mRouter.pause();
        assertFalse(mRouter.isPlaying());
        mRouter.seek(5000);
        // Each command must produce a fresh mediaStatusChanged event, because lastMediaStatus
        // reads the latest one.
        assertEquals(5000, lastMediaStatus().getLong("position"));
        mRouter.setVolume(0.25);
        assertEquals(0.25, lastMediaStatus().getDouble("volume"), 0);
    }

    @Test
    public void reportsApplicationStatus() throws Exception {
        mRouter.requestStatus();
        // Before connecting, getMediaStatus wraps an empty mediaStatus and has no status key.
        assertEquals("{\"mediaStatus\":{}}", mRouter.getMediaStatus().toString());
        mRouter.selectRoute("tv");
        JSONObject status = mRouter.getMediaStatus();
        // After the launch, the status text comes from the receiver app and the volume starts at
        // 1.
        assertEquals("APP is running", status.getString("status"));
        assertEquals(1, status.getJSONObject("mediaStatus").getDouble("volume"), 0);

        mEvents.clear();
        mRouter.requestStatus();
        // requestStatus must emit exactly the object that getMediaStatus returns.
        assertEquals(status.toString(), last().substring("mediaStatusChanged ".length()));
    }

    @Test
    public void carriesMessagesOnChannels() {
        // A message sent before connecting is dropped, not queued.
        mRouter.sendMessage(CHAT, "dropped");
        mRouter.selectRoute("tv");
        mRouter.sendMessage(CHAT, "hi");
        // The receiver answers on the same namespace, so the echo arrives as protocol plus event.
        assertEquals("messageReceived {\"protocol\":\"" + CHAT + "\",\"event\":\"hi\"}", last());
        assertFalse(mEvents.toString().contains("dropped"));

        // A namespace the app did not announce has no channel yet: the first send must not echo,
        // but it leaves a channel behind so the second send does.
        mRouter.sendMessage("urn:x-cast:new", "first");
        assertFalse(last().contains("first"));
        mRouter.sendMessage("urn:x-cast:new", "second");
        assertTrue(last().contains("\"event\":\"second\""));
    }

    @Test
    public void leaveOrStopDetachesThePlayer() {
        mRouter.selectRoute("tv");
        mRouter.load("http://127.0.0.1/a.mp4", "http://127.0.0.1/a.jpg", "A", "B", "video/mp4", 0L, false);
        // Leaving keeps the app running, so the status text remains, but the detached player must
        // emit nothing on play.
        mRouter.leaveApplication();
        int count = mEvents.size();
        mRouter.play();
        assertEquals(count, mEvents.size());
        assertTrue(mRouter.getMediaStatus().has("status"));

        // Stopping ends the app on the device, so the status key disappears.
        mRouter.stopApplication();
        assertFalse(mRouter.getMediaStatus().has("status"));
    }

    @Test
    public void disconnectsAndRejoins() {
        mRouter.selectRoute("tv");
        mEvents.clear();
        // A connection that drops and comes back while the app still runs must rejoin and report
        // deviceConnected again.
        mDevice.dropConnections();
        mDevice.restoreConnections();
        assertTrue(last().startsWith("deviceConnected"));
        assertTrue(mRouter.isConnected());

        mDevice.dropConnections();
        // If the app ended while the connection was down, restoring it must report
        // deviceDisconnected instead.
        mDevice.endApplication();
        mDevice.restoreConnections();
        assertEquals("deviceDisconnected", last());
        assertFalse(mRouter.isConnected());

        mRouter.selectRoute("tv");
        // The app ending during a live connection must also disconnect.
        mDevice.endApplication();
        assertEquals("deviceDisconnected", last());
    }

    @Test
    public void logSwitchCoversTheCastSdk() {
        // The flag is static, so it is reset in finally to keep a failure from leaving logging on
        // for later tests.
        AirCastLog.enabled = true;
        try {
            mRouter.selectRoute("tv");
        } finally {
            AirCastLog.enabled = false;
        }
        // The two tags are joined, so each expected phrase may come from the router's own log or
        // from the Cast side.
        String logs = ShadowLog.getLogsForTag("AirCastRouter").toString() + ShadowLog.getLogsForTag("Cast");
        assertTrue(logs.contains("Launching receiver"));
        assertTrue(logs.contains("Connecting to TV"));
    }
}
