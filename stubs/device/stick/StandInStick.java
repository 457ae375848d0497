/*
 * Stand-in for a BLE light stick (a device), on Robolectric's Bluetooth shadows. It advertises as
 * "MD" + the 12 upper-case hex digits of its MAC, accepts the GATT connection (service 0x7610:
 * 0x7612 read, 0x7613 write, 0x7616 encrypt), marks itself GATT-connected, and answers every packet
 * written to 0x7613 with the 20-byte reply of the lumiCrypt stand-in's protocol
 * (stubs/native/lumiCrypt.c): <cmd> A5 00 00 and 16 bytes, which the app reads from 0x7612.
 */
package stick;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInStick {
    public static final int ZC_BLOCKS = 73;
    public static final int ZC_READ = 0x50;
    public static final int CMD_VERIFY = 0x9E;
    public static final int CMD_RGB = 0xC0;
    public static final int CMD_SHOW = 0xC2;
    public static final int CMD_POWER = 0xB0;
    public static final int CMD_ERASE = 0xB1;
    public static final int CMD_NEW_ZC = 0xB2;
    /** Replies the stick sends of itself, types 3..7: value, pattern slot, info, id, data. */
    public static final int[] CMD_SENT = {0xD3, 0xD4, 0xD5, 0xD6, 0xD7};

    private static final int VOLTAGE_REF = 1645;
    private static final int BLOCKS_PER_SECTOR = 19;

    public final BluetoothDevice device;
    public final String name;
    /** Battery voltage, charging state (0 no, 1 yes, 3 full) and model (2 or 3 take a new ZC code). */
    public double voltage = 3.8;
    public int charging = 0;
    public int model = 2;
    /** When false the stick never answers a connection. */
    public boolean answers = true;
    /** When true every reply is refused (its second byte is not A5). */
    public boolean fail = false;
    /** Every packet written to 0x7613, and every value written to 0x7616. */
    public final List<byte[]> received = new ArrayList<>();
    public final List<byte[]> receivedEncrypted = new ArrayList<>();
    private final byte[][] zone = new byte[ZC_BLOCKS][];
    private byte[] nextReply;
    private BluetoothGattCharacteristic readChar;

    public StandInStick(String mac, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
        name = "MD" + mac;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0L));
    }

    /** The next reply is one the stick sends of itself: type 3..7, with that payload. */
    public void send(int type, byte[] payload) {
        nextReply = reply(CMD_SENT[type - 3], payload);
    }

    /** The zone code blocks stored, as hex, up to the first empty one. */
    public String zoneCode() {
        StringBuilder code = new StringBuilder();
        for (int block = 0; block < ZC_BLOCKS && zone[block] != null; block++) {
            for (byte b : zone[block]) {
                code.append(String.format("%02X", b));
            }
        }
        return code.toString();
    }

    /** The last packet written with that command, or null. */
    public byte[] last(int cmd) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[1] & 0xff) == cmd) {
                return received.get(i);
            }
        }
        return null;
    }

    private void accept(BluetoothGatt gatt) {
        if (!answers) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(uuid(0x7610), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readChar = new BluetoothGattCharacteristic(uuid(0x7612), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(readChar);
        service.addCharacteristic(new Written(uuid(0x7613), received));
        service.addCharacteristic(new Written(uuid(0x7616), receivedEncrypted));
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // The connection completes after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).post(
                () -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void answer(byte[] packet) {
        int cmd = packet[1] & 0xff;
        byte[] body = Arrays.copyOfRange(packet, 4, Math.max(4, packet.length));
        byte[] payload = new byte[16];
        if (cmd < ZC_BLOCKS) {
            zone[cmd] = Arrays.copyOf(body, 16);
        } else if (cmd >= ZC_READ && cmd < ZC_READ + ZC_BLOCKS && zone[cmd - ZC_READ] != null) {
            payload = zone[cmd - ZC_READ];
        } else if (cmd == CMD_ERASE) {
            int first = body[0] * BLOCKS_PER_SECTOR;
            Arrays.fill(zone, Math.min(first, ZC_BLOCKS), Math.min(first + BLOCKS_PER_SECTOR, ZC_BLOCKS), null);
        } else if (cmd == CMD_POWER) {
            // Reply bytes 8-9 the reference, 10 charging, 11-12 the raw voltage, 18 the model.
            int raw = (int) Math.round(voltage * VOLTAGE_REF / 3.29);
            payload[4] = (byte) (VOLTAGE_REF >> 8);
            payload[5] = (byte) VOLTAGE_REF;
            payload[6] = (byte) charging;
            payload[7] = (byte) (raw >> 8);
            payload[8] = (byte) raw;
            payload[14] = (byte) model;
        } else if (cmd != CMD_NEW_ZC) {
            payload = Arrays.copyOf(body, 16);
        }
        byte[] answer = nextReply != null ? nextReply : reply(cmd, payload);
        nextReply = null;
        readChar.setValue(answer);
    }

    private byte[] reply(int cmd, byte[] payload) {
        byte[] answer = new byte[20];
        answer[0] = (byte) cmd;
        answer[1] = (byte) (fail ? 0x5A : 0xA5);
        System.arraycopy(payload, 0, answer, 4, Math.min(16, payload.length));
        return answer;
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /** A writable characteristic that keeps what is written; on 0x7613 the stick answers it. */
    private class Written extends BluetoothGattCharacteristic {
        private final List<byte[]> log;

        Written(UUID uuid, List<byte[]> log) {
            super(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            this.log = log;
        }

        @Override
        public boolean setValue(byte[] value) {
            super.setValue(value);
            log.add(value.clone());
            if (log == received) {
                answer(value);
            }
            return true;
        }
    }
}
