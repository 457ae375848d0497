package com.cynerex.StickClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.cynerex.lumicrypt.AES;

import callback.StickCallback;
import callback.StickDeviceListener;
import common.StickClientConstants.ClientState;
import common.StickClientConstants.CommandResult;
import common.StickClientConstants.StickDeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stick.StandInStick;

@RunWith(RobolectricTestRunner.class)
public class StickClientTest {
    /**
     * Hex key passed to createVerifyData and verifyDevice, and parsed with hexToBytes wherever the
     * test encrypts by hand.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    /**
     * Holds one "kind value" line per client or listener callback, in the order they arrive;
     * assertions search it for exact strings.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each onDevicesUpdated replaces this list rather than adding to it, so it holds the last list
     * the client reported.
     */
    private ArrayList<StickDevice> listed = new ArrayList<>();
    private StickClient client;
    private StandInStick stick;

    /** Plays the caller: the client's callback and each stick's listener, logging what arrives. */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The stick the tests talk to; at -40 it is expected to be the first entry in the list.
        stick = new StandInStick("A1B2C3D4E5F6", -40);
        new StandInStick("0A0B0C0D0E0F", -70);
        // Given a name that does not start with MD; the scan is expected to leave it out, which is
        // why only two sticks are listed.
        shadowOf(new StandInStick("112233445566", -50).device).setName("XX112233445566");
        client = new StickClient();
        client.setListener(recorder);
        client.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The Recorder becomes the listener before scanning, so the first device report already
        // lands in listed.
        client.startScan();
        idle();
    }

    @Test
    public void scanListsMatchingSticksWithTheirRssi() {
        assertEquals(2, listed.size());
        assertEquals("MDA1B2C3D4E5F6", listed.get(0).name);
        assertEquals(-40, listed.get(0).rssi);
        assertEquals(-70, listed.get(1).rssi);
        assertEquals(StickDeviceState.STICKDEVICE_STATE_IDLE, listed.get(1).state);
    }

    @Test
    public void connectReachesTheListener() {
        StickDevice device = connect();
        assertEquals(StickDeviceState.STICKDEVICE_STATE_CONNECTED, device.state);
        assertTrue(events.contains("state STICKDEVICE_STATE_CONNECTED"));
        // With a single stick connected, the control index points at it, entry 0.
        assertEquals(0, client.getControlIndex());
    }

    @Test
    public void colourReachesTheStick() {
        connect();
        assertEquals(CommandResult.COMMAND_OK, client.setRGBWithData(new byte[]{1, 2, 3}));
        // The expected frame is four leading bytes followed by the three data bytes, unchanged,
        // from index 4.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xC0, 0, 0, 1, 2, 3}, stick.last(StandInStick.CMD_RGB));
        byte[] show = new byte[16];
        show[0] = 9;
        assertEquals(CommandResult.COMMAND_OK, client.sendEncryptShowData(show));
        // Show data also starts at index 4, so its first byte, 9, is read back there.
        assertEquals(9, stick.last(StandInStick.CMD_SHOW)[4]);
        assertTrue(events.contains("state STICKDEVICE_STATE_COMMAND_RES_OK"));
    }

    @Test
    public void zoneCodeIsWrittenAndReadBack() {
        connect();
        String code = "00112233445566778899AABBCCDDEEFF" + "0123456789ABCDEF0123456789ABCDEF";
        // The 64 hex digits make 32 bytes, that is two 16-byte blocks, matching the two block
        // writes counted below.
        assertEquals(CommandResult.COMMAND_OK, client.setZCCodeWithData(StickClient.hexToBytes(code)));
        // erase x4, power, two blocks, then the new code a model 2 stick takes
        assertEquals(8, stick.received.size());
        assertEquals(StandInStick.CMD_NEW_ZC, stick.received.get(7)[1] & 0xff);
        assertEquals(code, stick.zoneCode());
        assertTrue(events.contains("state STICKDEVICE_STATE_COMMAND_SEND_COMPLETE"));

        // The read-back code arrives as a message event carrying the same hex.
        assertEquals(CommandResult.COMMAND_OK, client.getZCCode());
        assertTrue(events.toString(), events.contains("message " + code));
    }

    @Test
    public void modelOneTakesNoNewZoneCode() {
        // Set before connect(), so the whole connection runs against a model 1 stick.
        stick.model = 1;
        connect();
        client.setZCCodeWithData(new byte[16]);
        assertNull(stick.last(StandInStick.CMD_NEW_ZC));
    }

    @Test
    public void batteryPercentFollowsTheCurve() {
        connect();
        // Three readings are taken. The defaults give 59% and not charging; with charging set,
        // 44%; at 3.3 V while charging, 1%. Each one arrives through onDeviceValues as percent,
        // charging, ascend.
        assertEquals(CommandResult.COMMAND_OK, client.sendPowerData());
        stick.charging = 1;
        client.sendPowerData();
        stick.voltage = 3.3;
        client.sendPowerData();
        assertTrue(events.toString(), events.containsAll(Arrays.asList("values 59,0,0", "values 44,1,0", "values 1,1,0")));
    }

    @Test
    public void disconnectAllEmptiesTheLists() {
        StickDevice device = connect();
        client.disconnectAll();
        // After disconnectAll, connectedDevices is empty, control is back at -1, the device is
        // DISCONNECTED, the listener got DISCONNECTED_BYUSER, and the next reported list no longer
        // holds the device.
        assertTrue(client.connectedDevices.isEmpty());
        assertEquals(-1, client.getControlIndex());
        assertEquals(StickDeviceState.STICKDEVICE_STATE_DISCONNECTED, device.state);
        assertTrue(events.contains("state STICKDEVICE_STATE_DISCONNECTED_BYUSER"));
        assertFalse(listed.contains(device));
    }

    @Test
    public void verificationAcceptsTheAnswerAndRefusesAnother() {
        StickDevice device = connect();
        byte[] challenge = client.createVerifyData(device, KEY);
        // A second challenge for the same device is refused while the first one is still
        // outstanding.
        assertNull("one challenge at a time", client.createVerifyData(device, KEY));
        assertEquals(CommandResult.COMMAND_OK, client.setVerifyData(device, challenge));
        // The challenge travels in the verify frame at bytes 4 to 19.
        assertArrayEquals(challenge, Arrays.copyOfRange(stick.last(StandInStick.CMD_VERIFY), 4, 20));
        // the stick answers with its MAC and the challenge, encrypted with the shared key
        assertTrue(client.verifyDevice(device, KEY, StickClient.bytesToHex(challenge)));
        assertTrue(device.verified);

        // A fresh challenge can be made after a successful verify. The test decrypts it with KEY,
        // bumps byte 12 and re-encrypts it, giving an answer that differs in one place.
        byte[] other = AES.getInstance().decrypt(client.createVerifyData(device, KEY), StickClient.hexToBytes(KEY));
        other[12]++;
        String wrong = StickClient.bytesToHex(AES.getInstance().encrypt(other, StickClient.hexToBytes(KEY)));
        // Cleared first, so the assertion below shows that the refused answer did not set it.
        device.verified = false;
        assertFalse(client.verifyDevice(device, KEY, wrong));
        assertFalse(device.verified);
    }

    @Test
    public void connectTimesOutWhenTheStickDoesNotAnswer() {
        // The stick never answers, so the connection stays pending until the client's timeout
        // fires.
        stick.answers = false;
        StickDevice device = startConnecting();
        // Moves simulated time forward 61 seconds; a plain idle() would not run the delayed
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(events.contains("state STICKDEVICE_STATE_CONNECT_TIMEOUT"));
        assertEquals(StickDeviceState.STICKDEVICE_STATE_IDLE, device.state);
        // A device that timed out goes back to IDLE and leaves connectedDevices.
        assertTrue(client.connectedDevices.isEmpty());
    }

    @Test
    public void timeoutOfTheSelectedStickLeavesAStickInControl() {
        // The -70 stick connects normally and becomes entry 0.
        client.connectDevice(listed.get(1));
        idle();
        stick.answers = false;
        startConnecting();
        // Selects entry 1, the stick that is still connecting, and then lets it time out.
        client.setControlIndex(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Control falls back to the one stick that is left, so commands still go out.
        assertEquals(0, client.getControlIndex());
        assertEquals(CommandResult.COMMAND_OK, client.sendPowerData());
    }

    @Test
    public void encryptedShowDataToAllSticksNeedsVerification() {
        StickDevice device = connect();
        // -1 addresses all connected sticks; with that selection an unverified stick gets no show
        // data.
        client.setControlIndex(-1);
        byte[] show = new byte[16];
        show[0] = 9;
        assertEquals(CommandResult.COMMAND_OK, client.sendEncryptShowData(show));
        // The call itself still answers COMMAND_OK. The refusal shows up only as an error event,
        // and nothing reaches the stick.
        assertTrue(events.contains("error STICKDEVICE_STATE_ERROR_NO_VERIFY"));
        assertNull(stick.last(StandInStick.CMD_SHOW));

        // Verifying with the challenge as the answer, as the verification test does, allows
        // sending to all sticks.
        client.verifyDevice(device, KEY, StickClient.bytesToHex(client.createVerifyData(device, KEY)));
        client.sendEncryptShowData(show);
        assertEquals(9, stick.last(StandInStick.CMD_SHOW)[4]);
        client.sendEncryptShowDataToWriteCharacteristic(show);
        assertEquals(9, stick.receivedEncrypted.get(0)[4]);
    }

    @Test
    public void refusedReplyIsAnError() {
        connect();
        // From here on the stick refuses every command.
        stick.fail = true;
        client.setZCCodeWithData(new byte[32]);
        // The sequence stops after the first refused reply: one write, a RES_ERROR event, and no
        // SEND_COMPLETE.
        assertEquals(1, stick.received.size());
        assertTrue(events.contains("state STICKDEVICE_STATE_COMMAND_RES_ERROR"));
        assertFalse(events.contains("state STICKDEVICE_STATE_COMMAND_SEND_COMPLETE"));
    }

    @Test
    public void repliesTheStickSendsReachTheListener() {
        connect();
        byte[] payload = new byte[16];
        for (int i = 0; i < 16; i++) {
            payload[i] = (byte) (i + 1);
        }
        // For each type from 3 to 7, the test queues a reply with payload bytes 01 to 10 and then
        // sends a command. The expected tail maps the types, in order, to the response, value,
        // info, notice and data callbacks.
        for (int type = 3; type <= 7; type++) {
            stick.send(type, payload);
            client.setRGBWithData(new byte[]{0});
        }
        // State events are removed, so only the five reply events are compared, in order.
        events.removeIf(event -> event.startsWith("state"));
        assertEquals(Arrays.asList("response 0000", "value 65536", "info 0506070809,65536,262914,11,12,13",
                "notice 0:0102030405060708090A0B0C0D0E0F10", "data 0102030405060708090A0B0C0D0E0F10"),
                events.subList(events.size() - 5, events.size()));
    }

    @Test
    public void commandsNeedAConnectedStick() {
        // With no stick connected, each command returns COMMAND_ERROR straight away.
        assertEquals(CommandResult.COMMAND_ERROR, client.setRGBWithData(new byte[]{1}));
        assertEquals(CommandResult.COMMAND_ERROR, client.sendPowerData());
        assertEquals(CommandResult.COMMAND_ERROR, client.getZCCode());
        assertEquals(CommandResult.COMMAND_ERROR, client.sendEncryptShowData(new byte[16]));
    }

    @Test
    public void blocksMustBeSixteenBytes() {
        connect();
        // 15 bytes is not a whole 16-byte block.
        assertEquals(CommandResult.COMMAND_ERROR, client.setZCCodeWithData(new byte[15]));
        // 74 blocks: one more than a stick holds, so nothing is erased
        assertEquals(CommandResult.COMMAND_ERROR, client.setZCCodeWithData(new byte[1184]));
        assertEquals(CommandResult.COMMAND_ERROR, client.sendEncryptShowData(new byte[15]));
        assertEquals(CommandResult.COMMAND_ERROR, client.setVerifyData(listed.get(0), new byte[15]));
        // None of the refused calls wrote anything to the stick.
        assertTrue(stick.received.isEmpty());
    }

    @Test
    public void aStickThatIsNotConnectedRefusesCommands() {
        stick.answers = false;
        StickDevice device = startConnecting();
        // While it is still connecting, the device is reported unable, and a command to it
        // produces SENDCOMMAND_UNENABLE through onCommandError.
        assertEquals(CommandResult.COMMAND_DEVICE_UNABLE, client.checkDeviceConnection(device));
        client.sendPowerData();
        assertTrue(events.contains("error STICKDEVICE_STATE_SENDCOMMAND_UNENABLE"));
    }

    private StickDevice startConnecting() {
        StickDevice device = listed.get(0);
        client.connectDevice(device);
        // Set before the looper runs, so every state change of this connection reaches the
        // recorder.
        device.deviceListener = recorder;
        return device;
    }

    private StickDevice connect() {
        StickDevice device = startConnecting();
        // Drains the looper, so a stick that answers finishes connecting.
        idle();
        return device;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private class Recorder implements StickCallback, StickDeviceListener {
        @Override
        public void onClientStateChanged(ClientState state) {
            events.add("client " + state);
        }

        @Override
        public void onDevicesUpdated(ArrayList<StickDevice> devices) {
            // Keeps the list the client passed in, not a copy of it.
            listed = devices;
        }

        @Override
        public void onDeviceStateChanged(StickDevice device, StickDeviceState state) {
            events.add("state " + state);
        }

        @Override
        public void onCommandError(StickDevice device, StickDeviceState state) {
            events.add("error " + state);
        }

        @Override
        public void onDeviceValues(StickDevice device, int percent, int charging, int ascend) {
            events.add("values " + percent + "," + charging + "," + ascend);
        }

        @Override
        public void onDeviceDataValues(StickDevice device, byte[] mac, int first, int second, int third, int fourth, int fifth) {
            // Only the first 10 hex digits, 5 bytes, of the MAC are logged.
            events.add("info " + StickClient.bytesToHex(mac).substring(0, 10) + "," + first + "," + second + "," + third + "," + fourth + "," + fifth);
        }

        @Override
        public void onDeviceValue(StickDevice device, int slot) {
            events.add("value " + slot);
        }

        @Override
        public void onDeviceMessage(StickDevice device, int count, String code) {
            events.add("message " + code);
        }

        @Override
        public void onDeviceNotice(StickDevice device, int status, String id) {
            events.add("notice " + status + ":" + id);
        }

        @Override
        public void onDeviceResponse(StickDevice device, byte[] value) {
            events.add("response " + StickClient.bytesToHex(value));
        }

        @Override
        public void onDeviceDataReceived(StickDevice device, byte[] data) {
            events.add("data " + StickClient.bytesToHex(data));
        }
    }
}
