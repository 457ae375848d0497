package com.galbetra.stick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.cynerex.StickClient.StickClient;
import com.cynerex.lumicrypt.AES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import service.ServiceLocator;
import stick.StandInStick;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends DartSide {
    /**
     * Key the tests use to decrypt the blocks the sticks receive and to encrypt input for the
     * decrypt calls.
     */
    private static final byte[] APP_KEY = new byte[0];

    @Test
    public void startAsksForPermissions() {
        assertEquals("com.galbetra.stick", activity.getPackageName());
        // Permissions are requested during setup; the last request must include fine location and
        // the three Bluetooth permissions.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startFinishesWithoutBle() {
        // Turning BLE off only affects activities built afterwards, which is why a second activity
        // is started.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(other.isFinishing());
        assertEquals("Not support Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeTakesNfcAndPauseGivesItBack() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // After setup the NFC adapter records the activity as enabled, and after pause as
        // disabled.
        assertEquals(activity, shadowOf(nfc).getEnabledActivity());
        controller.pause();
        assertEquals(activity, shadowOf(nfc).getDisabledActivity());
    }

    @Test
    public void startScanReportsTheSticks() {
        assertEquals("", call("startScan", null));
        assertEquals("stick:[{\"name\":\"MDA1B2C3D4E5F6\",\"state\":\"idle\",\"rssi\":-40},"
                + "{\"name\":\"MD0A0B0C0D0E0F\",\"state\":\"idle\",\"rssi\":-70}]", lastMessage("stick:"));
        assertEquals("", call("stopScan", null));
    }

    @Test
    public void getStickListListsTheScannedSticks() {
        // Before any scan the list is an empty JSON array.
        assertEquals("[]", call("getStickList", null));
        call("scanOnce", null);
        assertEquals("[{\"name\":\"MDA1B2C3D4E5F6\",\"state\":\"idle\",\"rssi\":-40},"
                + "{\"name\":\"MD0A0B0C0D0E0F\",\"state\":\"idle\",\"rssi\":-70}]", call("getStickList", null));
    }

    @Test
    public void connectConnectsTheNamedStick() {
        connect();
        // Only connected sticks are listed, each with state connected.
        assertEquals("[{\"name\":\"MDA1B2C3D4E5F6\",\"state\":\"connected\",\"rssi\":-40}]", call("getConnectedDeviceList", null));
        assertTrue(lastMessage("stick:").contains("\"state\":\"connected\""));
    }

    @Test
    public void controlSelectsTheStickThatGetsCommands() {
        connect();
        call("connect", second.name);
        StickClient client = ServiceLocator.getInstance().stickClient();
        // Connecting a second stick keeps control on the first one.
        assertEquals(0, client.getControlIndex());
        call("setControlDevice", second.name);
        assertEquals(1, client.getControlIndex());
        // An unknown name answers "" and leaves the selection unchanged.
        assertEquals("", call("setControlDevice", "MDFFFFFFFFFFFF"));
        assertEquals(1, client.getControlIndex());
        call("setControlALL", null);
        assertEquals(-1, client.getControlIndex());
        // controlDeviceSelect takes the index directly.
        assertEquals("", call("controlDeviceSelect", 0));
        assertEquals(0, client.getControlIndex());
    }

    @Test
    public void setColorStringSendsTheEncryptedColour() {
        connect();
        assertEquals("", call("setColorString", "80FF8000"));
        // The encrypted block sits at bytes 4 to 19 of the show frame.
        byte[] block = Arrays.copyOfRange(stick.last(StandInStick.CMD_SHOW), 4, 20);
        byte[] colour = Arrays.copyOf(AES.getInstance().decrypt(block, APP_KEY), 6);
        // 80FF8000 loses its alpha, giving FF 80 00, followed by FF, then mode and frequency, both
        // 0.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x80, 0, (byte) 0xFF, 0, 0}, colour);
    }

    @Test
    public void setColorStringToAllSticksReachesEach() {
        connect();
        call("connect", second.name);
        call("setControlALL", null);
        call("setColorString", "00FF00");
        // With control at -1, each connected stick gets exactly one command, and control stays on
        // all sticks.
        assertEquals(1, stick.received.size());
        assertEquals(1, second.received.size());
        assertEquals(-1, ServiceLocator.getInstance().stickClient().getControlIndex());
    }

    @Test
    public void setEncryptShowDataWritesTheEncryptCharacteristic() {
        connect();
        assertEquals("", call("setEncryptShowData", "000102030405060708090A0B0C0D0E0F"));
        byte[] written = stick.receivedEncrypted.get(0);
        // The 16 data bytes follow four leading bytes, unchanged.
        assertEquals("AAC20000000102030405060708090A0B0C0D0E0F", StickClient.bytesToHex(written));
    }

    @Test
    public void zoneCodeWrittenComesBackToDart() {
        connect();
        String code = "00112233445566778899AABBCCDDEEFF";
        // Answers true once the named, connected stick has taken the code.
        assertEquals(true, call("setZoneCode", Arrays.asList(code, stick.name)));
        assertEquals(code, stick.zoneCode());
        // Reading answers "" at once; the code then comes back as a zoneCode: message carrying the
        // stick's name.
        assertEquals("", call("getZoneCode", null));
        assertEquals("zoneCode:{\"name\":\"MDA1B2C3D4E5F6\",\"code\":\"" + code + "\"}", lastMessage("zoneCode:"));
    }

    @Test
    public void setZoneCodeForAStickNotConnectedAnswersFalse() {
        connect();
        // A stick that is not connected, or a missing name, answers false.
        assertEquals(false, call("setZoneCode", Arrays.asList("00", second.name)));
        assertEquals(false, call("setZoneCode", Arrays.asList("00")));
    }

    @Test
    public void batteryPercentReachesDart() {
        connect();
        assertEquals(true, call("getBatteryPower", null));
        assertEquals("battery:{\"name\":\"MDA1B2C3D4E5F6\",\"power\":59,\"charging\":0}", lastMessage("battery:"));
    }

    @Test
    public void disConnectClosesEveryStick() {
        connect();
        call("connect", second.name);
        assertEquals("", call("disConnect", null));
        StickClient client = ServiceLocator.getInstance().stickClient();
        // Both sticks leave connectedDevices and control resets to -1; Dart is told they are
        // disconnected.
        assertTrue(client.connectedDevices.isEmpty());
        assertEquals(-1, client.getControlIndex());
        assertEquals("[]", call("getConnectedDeviceList", null));
        assertTrue(lastMessage("stick:").contains("\"state\":\"disconnected\""));
    }

    @Test
    public void decryptNewAndDecrypt() {
        byte[] plain = StickClient.hexToBytes("0000000000000000000000000000002A");
        String cipher = StickClient.bytesToHex(AES.getInstance().encrypt(plain, APP_KEY));
        // decryptNew returns the plain block as hex.
        assertEquals("0000000000000000000000000000002A", call("decryptNew", cipher));
        // decrypt works on CRLF-separated lines. The test expects the cipher line to become 0, the
        // other lines to be kept, and every line to end in CRLF.
        assertEquals("0\r\nkept\r\n", call("decrypt", cipher + "\r\nkept"));
    }

    @Test
    public void missingArgumentsAndUnknownMethods() {
        // Each of these methods answers "Parameters Error" when its argument is null.
        for (String method : Arrays.asList("setMode", "advColor", "connect", "setControlDevice", "controlDeviceSelect",
                "playYoutubeWidthADV", "playYoutubeWidthStick", "setEncryptShowData", "decryptNew", "decrypt")) {
            assertEquals(method, "Parameters Error", call(method, null));
        }
        // These two methods, and unknown methods, answer false instead.
        assertEquals(false, call("setColorString", null));
        assertEquals(false, call("setColorStringWithModeAndFreq", null));
        assertEquals(false, call("noSuchMethod", null));
        // setBrightness and setHueSaturation answer a fixed string whatever the argument is.
        assertEquals("no impletement yet", call("setBrightness", 1));
        assertEquals("no impletement yet", call("setHueSaturation", 1));
    }

    @Test
    public void commandsWithoutAStickSendNothing() {
        // Without a connected stick the calls still answer as usual, but no battery message
        // appears and nothing is sent.
        assertEquals(true, call("getBatteryPower", null));
        assertEquals("", call("getZoneCode", null));
        assertEquals("", call("setColorString", "FF0000"));
        assertNull(lastMessage("battery:"));
        assertTrue(stick.received.isEmpty());
    }
}
