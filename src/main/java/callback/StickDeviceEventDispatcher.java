/*
 * Declares the events a StickDevice raises toward the client that owns it: a state change, plus
 * one method for each kind of reply. Each method carries the fields already taken out of that
 * reply, and byte arrays come through as raw values.
 */
package callback;

import com.cynerex.StickClient.StickDevice;

import common.StickClientConstants.StickDeviceState;

/** What a StickDevice reports to the client that owns it. */
public interface StickDeviceEventDispatcher {
    void onStateChanged(StickDevice device, StickDeviceState state);

    void onBatteryReceived(StickDevice device, int percent, int charging, int ascend);

    void onDeviceInfoReceived(StickDevice device, byte[] mac, int first, int second, int third, int fourth, int fifth);

    void onPatternSlotReceived(StickDevice device, int slot);

    void onZcCodeReceived(StickDevice device, int count, String code);

    void onDeviceIdReceived(StickDevice device, int status, String id);

    void onValueReceived(StickDevice device, byte[] value);

    void onDataReceived(StickDevice device, byte[] data);
}
