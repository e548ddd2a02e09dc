/*
 * Callbacks through which a host hears of the cast device list, connecting, disconnecting, media
 * status and incoming channel messages.
 */
package com.alvilin.ane.aircast;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AirCastListener {

    void onAirCastDeviceListChanged(JSONArray devices);

    void onAirCastDeviceConnected(JSONObject device);

    void onAirCastDeviceDisconnected();

    void onAirCastMediaStatusChanged(JSONObject status);

    void onAirCastMessageReceived(JSONObject message);
}
