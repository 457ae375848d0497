/*
 * Receives the client's state changes and each new list of sticks it has found.
 */
package callback;

import com.cynerex.StickClient.StickDevice;

import common.StickClientConstants.ClientState;

import java.util.ArrayList;

public interface StickCallback {
    void onClientStateChanged(ClientState state);

    void onDevicesUpdated(ArrayList<StickDevice> devices);
}
