/*
 * Runs the library end to end under Robolectric. It publishes three routes (two carrying cast
 * devices, one without), builds an AirCastRouter with a printing listener, and then drives
 * scanning, selection, loading, transport, volume, a chat message, stopping the app and ending the
 * scan, in that order. PrintingListener records each callback as its name followed by its JSON.
 * AirCastRouterTest reuses device and publish to build its own fixtures and asserts on that text.
 * run itself asserts nothing; its output is the printed event log.
 */
package com.alvilin.ane.aircast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;

import java.net.InetAddress;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller's part, with Robolectric as the Android host: mvn -B -q test -Dtest=AirCastExample */
@RunWith(RobolectricTestRunner.class)
public class AirCastExample {

    /**
     * This is the namespace the living-room device announces, and the tests' echo checks send on
     * it.
     */
    static final String CHAT = "urn:x-cast:com.example.chat";

    /** Prints each event with its JSON, and keeps it. */
    static class PrintingListener implements AirCastListener {
        /**
         * Package-visible so that AirCastRouterTest can read, count and clear the recorded events
         * directly.
         */
        final List<String> events = new ArrayList<String>();

        private void print(String event) {
            System.out.println(event);
            events.add(event);
        }

        public void onAirCastDeviceListChanged(JSONArray devices) {
            print("deviceListChanged " + devices);
        }

        public void onAirCastDeviceConnected(JSONObject device) {
            print("deviceConnected " + device);
        }

        public void onAirCastDeviceDisconnected() {
            print("deviceDisconnected");
        }

        public void onAirCastMediaStatusChanged(JSONObject status) {
            print("mediaStatusChanged " + status);
        }

        public void onAirCastMessageReceived(JSONObject message) {
            print("messageReceived " + message);
        }
    }

    /** A cast device on this machine's loopback address 127.0.0.host, its receiver app announcing namespaces. */
    static CastDevice device(String modelName, int host, String... namespaces) throws Exception {
        Inet4Address address = (Inet4Address) InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) host});
        WebImage icon = new WebImage(Uri.parse("http://127.0.0.1/icon.png"), 48, 48);
        // Port 8009 and the 48 by 48 icon are the values reportsCastRoutesWhileScanning checks in
        // the reported device JSON.
        return new CastDevice(modelName, address, 8009, Collections.singletonList(icon), Arrays.asList(namespaces));
    }

    /** Publishes a route as the cast provider does: a cast route when it carries a device. */
    static MediaRouter.RouteInfo publish(MediaRouter mediaRouter, String id, CastDevice device) {
        Bundle extras = new Bundle();
        List<String> categories = Collections.<String>emptyList();
        // A route without a device gets no categories, so it matches no selector; the router
        // test's speaker route shows that such a route stays out of the device list.
        if (device != null) {
            device.putInBundle(extras);
            categories = Collections.singletonList("com.google.android.gms.cast.CATEGORY_CAST");
        }
        MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(id, "Route " + id, "Example maker", extras, categories);
        mediaRouter.addRoute(route);
        return route;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaRouter mediaRouter = MediaRouter.getInstance(context);
        // These routes are published before the AirCastRouter exists; the router test shows that
        // scanning still reports them.
        publish(mediaRouter, "living-room", device("Living Room TV", 2, CHAT));
        publish(mediaRouter, "kitchen", device("Kitchen Speaker", 3));
        publish(mediaRouter, "bluetooth", null);

        // A1B2C3D4 is the receiver app id the router launches after connecting to the selected
        // device.
        AirCastRouter router = new AirCastRouter(context, new PrintingListener(), "A1B2C3D4");
        router.startScan();
        router.selectRoute("living-room");
        // Starts at 0 ms with autoplay on.
        router.load("http://127.0.0.1/movie.mp4", "http://127.0.0.1/poster.jpg", "Movie", "An example",
                "video/mp4", 0L, true);
        router.pause();
        router.seek(30000);
        router.setVolume(0.5);
        router.sendMessage(CHAT, "hello");
        // Ending the receiver app also drops the session status text, as
        // leaveOrStopDetachesThePlayer checks.
        router.stopApplication();
        router.stopScan();
    }
}
