/*
 * Drives MainActivity through DartSide's calls and checks the BLE advertising that results, read
 * as service data under the sticks' service UUID. The data is checked in one of three places: as
 * last handed to Robolectric's advertiser, as stored in the AdvertiseController, or as given to
 * the running set. The payload puts the mode or kind first, followed by the colour or show bytes.
 */
package com.galbetra.stick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import advertising.AdvertiseController;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import com.cynerex.lumicrypt.AES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import service.ServiceLocator;
import stick.StandInStick;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseTest extends DartSide {
    /**
     * Must match the UUID the controller advertises under, or the service data lookups return
     * null.
     */
    private static final ParcelUuid SERVICE = ParcelUuid.fromString("00007610-0000-1000-8000-00805f9b34fb");

    @Test
    public void startAdvAdvertisesTheStoredColour() {
        // advColor only stores the colour. AARRGGBB loses its alpha, so 80FF8000 becomes red FF,
        // green 80, blue 00.
        assertEquals("", call("advColor", "80FF8000"));
        assertEquals("", call("startADV", null));
        // Byte 0 is the mode, 7 here because setMode was never called.
        assertArrayEquals(new byte[]{7, (byte) 0xFF, (byte) 0x80, 0}, advertised());
        AdvertiseController controller = ServiceLocator.getInstance().advertiseController();
        assertTrue(controller.isAdvertising());
        assertNotNull(controller.getAdvertisingSet());
    }

    @Test
    public void emptyNamedCallStopsAdvertising() {
        call("startADV", null);
        // A call whose method name is empty stops advertising and clears the set.
        assertEquals("", call("", null));
        AdvertiseController controller = ServiceLocator.getInstance().advertiseController();
        assertFalse(controller.isAdvertising());
        assertNull(controller.getAdvertisingSet());
    }

    @Test
    public void advColorWhileAdvertisingChangesTheRunningSet() {
        call("startADV", null);
        List<AdvertiseData> given = new ArrayList<>();
        // This proxy stands in for the running set's gatt binder. It records the AdvertiseData
        // from each setAdvertisingData call, which is args[1], and returns null for every method.
        IBluetoothGatt recorder = (IBluetoothGatt) Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
                new Class<?>[]{IBluetoothGatt.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setAdvertisingData")) {
                        given.add((AdvertiseData) args[1]);
                    }
                    return null;
                });
        ReflectionHelpers.setField(ServiceLocator.getInstance().advertiseController().getAdvertisingSet(), "mGatt", recorder);
        // While advertising runs, advColor hands the new data straight to the running set, exactly
        // once.
        call("advColor", "0000FF");
        assertEquals(1, given.size());
        assertArrayEquals(new byte[]{7, 0, 0, (byte) 0xFF}, given.get(0).getServiceData().get(SERVICE));
    }

    @Test
    public void playYoutubeWidthAdvAdvertisesWithTheModeOfTheShow() {
        // Before startADV the frame is only stored, prefixed with the current kind, which is 1
        // here.
        call("playYoutubeWidthADV", "0102");
        call("startADV", null);
        assertArrayEquals(new byte[]{1, 1, 2}, advertised());
        // After setMode funfest the prefix becomes 0; the test checks the data stored in the
        // controller.
        call("setMode", "funfest");
        call("playYoutubeWidthADV", "0304");
        assertArrayEquals(new byte[]{0, 3, 4}, ServiceLocator.getInstance().advertiseController().getAdvertiseData());
    }

    @Test
    public void playYoutubeWidthStickSendsTheShowToTheStick() {
        connect();
        assertEquals("", call("playYoutubeWidthStick", "0A0B0C"));
        // The hex becomes the data of one RGB frame, placed after four leading bytes.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) StandInStick.CMD_RGB, 0, 0, 10, 11, 12}, stick.last(StandInStick.CMD_RGB));
    }

    @Test
    public void setColorStringWithModeAndFreqSendsThemOffTheMainThread() throws InterruptedException {
        connect();
        assertEquals("", call("setColorStringWithModeAndFreq", Arrays.asList("FF0080", 3, 5)));
        // The colour is sent off the main thread, so the test polls up to 100 times, 50 ms apart,
        // for the show frame.
        for (int wait = 0; wait < 100 && stick.last(StandInStick.CMD_SHOW) == null; wait++) {
            Thread.sleep(50);
        }
        byte[] block = Arrays.copyOfRange(stick.last(StandInStick.CMD_SHOW), 4, 20);
        // Decrypted, the block begins FF 00 80 for the colour, then FF, then mode 3 and frequency
        // 5.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, (byte) 0x80, (byte) 0xFF, 3, 5}, Arrays.copyOf(AES.getInstance().decrypt(block, new byte[0]), 6));

        // A missing frequency is accepted, a colour that is not a string gives PARAMETERS_ERROR,
        // and a colour on its own answers false.
        assertEquals("", call("setColorStringWithModeAndFreq", Arrays.asList("FF0080", 3)));
        assertEquals("error PARAMETERS_ERROR", call("setColorStringWithModeAndFreq", Arrays.asList(1, 3, 5)));
        assertEquals(false, call("setColorStringWithModeAndFreq", Arrays.asList("FF0080")));
    }

    private static byte[] advertised() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceData().get(SERVICE);
    }
}
