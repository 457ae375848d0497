/*
 * Declares the calls that reach the listener of one stick. Their parameter lists match the
 * dispatcher's events one for one. onCommandError is the extra method: it carries an error state,
 * such as a missing verification or a stick that cannot take commands.
 */
package callback;

import com.cynerex.StickClient.StickDevice;

import common.StickClientConstants.StickDeviceState;

/** What the client passes on to the listener of one StickDevice. */
public interface StickDeviceListener {
    void onDeviceStateChanged(StickDevice device, StickDeviceState state);

    void onCommandError(StickDevice device, StickDeviceState state);

    void onDeviceValues(StickDevice device, int percent, int charging, int ascend);

    void onDeviceDataValues(StickDevice device, byte[] mac, int first, int second, int third, int fourth, int fifth);

    void onDeviceValue(StickDevice device, int slot);

    void onDeviceMessage(StickDevice device, int count, String code);

    void onDeviceNotice(StickDevice device, int status, String id);

    void onDeviceResponse(StickDevice device, byte[] value);

    void onDeviceDataReceived(StickDevice device, byte[] data);
}
