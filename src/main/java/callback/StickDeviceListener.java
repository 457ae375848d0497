package callback;

import com.cynerex.StickClient.StickDevice;

import common.StickClientConstants.StickDeviceState;

/** What the client passes on to the listener of one StickDevice. */
public interface StickDeviceListener {
    void onDeviceStateChanged(StickDevice device, StickDeviceState state);

    void onCommandError(StickDevice device, StickDeviceState state);

    void onDeviceValues(StickDevice device, int first, int second, int third);

    void onDeviceDataValues(StickDevice device, byte[] data, int first, int second, int third, int fourth, int fifth);

    void onDeviceValue(StickDevice device, int value);

    void onDeviceMessage(StickDevice device, int code, String message);

    void onDeviceNotice(StickDevice device, int code, String message);

    void onDeviceResponse(StickDevice device, byte[] data);

    void onDeviceDataReceived(StickDevice device, byte[] data);
}
