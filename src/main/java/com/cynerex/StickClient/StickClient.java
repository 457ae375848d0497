/*
 * Manages Bluetooth LE discovery, connection and command sending for up to two stick devices.
 * Command payloads come from native methods in the lumiCrypt library, and a challenge–response
 * check runs over AES. setActivity must run before scanning or sending works, because it caches
 * the BluetoothManager and adapter that startScan, stopScan and checkDeviceConnection rely on.
 * Scan results go through scanCallback into scannedDevices, and the listener receives that list
 * whole; connectDevice puts chosen entries into connectedDevices. Each send method then targets
 * all connected devices or only the one at controlIndex, where -1 means all. StickDevice reports
 * back through the dispatcher methods, which forward to that device's own deviceListener and, on
 * disconnect or timeout, prune both lists and adjust controlIndex.
 */
package com.cynerex.StickClient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynerex.lumicrypt.AES;

import common.StickClientConstants;
import common.StickClientConstants.ClientState;
import common.StickClientConstants.CommandResult;
import common.StickClientConstants.StickDeviceState;
import common.StickLog;

import callback.StickCallback;
import callback.StickDeviceEventDispatcher;
import callback.StickDeviceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.security.SecureRandom;
import java.util.UUID;

public class StickClient implements StickDeviceEventDispatcher{
    static{
        // Loads the native library behind the native methods declared below, once when the class
        // is first initialised.
        System.loadLibrary("lumiCrypt");
    }

    /**
     * Client-level callback for adapter and scan state and for the scanned device list. Every use
     * is null-checked, so it may be unset or cleared by removeListener.
     */
    public StickCallback listener;
    /**
     * Matching devices seen by the scan. It is created lazily on the first scan result and
     * replaced by a copy of connectedDevices in startScan. Entries not re-seen for five or more
     * whole seconds are dropped unless connected or connecting.
     */
    private ArrayList<StickDevice>scannedDevices;
    /**
     * Set only after leScanner.startScan is issued and cleared in stopScan. It stops startScan
     * from starting a second scan and stops stopScan from stopping one that is not running.
     */
    private boolean scanning = false;
    /**
     * Created lazily on the main looper by startScanTimer and used here only for the scan restart
     * task, which is why stopScanTimer can clear all its callbacks at once.
     */
    private Handler handler;
    /**
     * Passed to StickDevice.writeData by every sender except
     * sendEncryptShowDataToWriteCharacteristic, which uses writeCharacteristicUuid.
     */
    private final UUID serviceUuid = UUID.fromString("00007613-0000-1000-8000-00805f9b34fb");
    private final UUID writeCharacteristicUuid = UUID.fromString("00007616-0000-1000-8000-00805f9b34fb");

    private int idleCounter = 0;
    /**
     * Client-wide flag set TRUE by any successful verifyDevice and reset by a disconnect event or
     * disconnectAll. The per-device StickDevice.verified flag is what gates encrypted show data.
     */
    private Boolean verified = Boolean.FALSE;
    private Runnable scanTimeoutTask;
    private int connectTimeout = 60;

    /**
     * Upper bound on connectedDevices; connectDevice does nothing once the list holds this many.
     */
    private int maxDevices = 2;
    /**
     * Index into connectedDevices that the send methods target, or -1 to send to every connected
     * device. connectDevice, selectDevice, setControlIndex, onStateChanged and disconnectAll all
     * rewrite it.
     */
    private int controlIndex = 0;
    private int selectedIndex = 0;

    /**
     * Source of system services in checkBluetooth and the context passed to StickDevice.connect.
     * disconnectAll skips device.disconnect while it is null.
     */
    private Activity activity;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;

    /**
     * The same instance must be passed to both startScan and stopScan on the scanner, so it is
     * kept as a field.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only reported. The scanning flag stays set, so later startScan
            // calls return early until stopScan or the 30-second timer clears it.
            super.onScanFailed(errorCode);
            StickCallback callback = StickClient.this.listener;
            if(callback != null){
                callback.onClientStateChanged(ClientState.CLIENT_STATE_SCAN_ERROR);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice btDevice = result.getDevice();
            String deviceName = btDevice.getName();
            // Created here as well because results can arrive while the list is still null.
            if(StickClient.this.scannedDevices == null){
                StickClient.this.scannedDevices = new ArrayList<>();
            }

            boolean bExists = false;
            boolean bUpdateList = false;

            //检查所有列表中的内容是否过期
            Iterator<StickDevice> iterator = StickClient.this.scannedDevices.iterator();
            while(iterator.hasNext()){
                StickDevice stickDevice = iterator.next();
                if(stickDevice.getDevice().getAddress().equals(btDevice.getAddress())){
                    stickDevice.lastTime = System.currentTimeMillis();
                    continue;
                }
                // Whole seconds since the entry was last seen, truncated. For example, 4,999 ms
                // gives 4 and keeps the entry, while 5,000 ms gives 5 and drops it. This pass runs
                // for every result, whether or not the advertised name matches.
                long currentTime = (System.currentTimeMillis() - stickDevice.lastTime)/1000L;
                // Entries unseen for eight or more seconds get their timestamp reset, so a
                // connected or connecting entry, which is never removed here, starts a new count.
                // An idle one is still removed below, because currentTime was computed before the
                // reset.
                if(currentTime>7L) {
                    stickDevice.lastTime = System.currentTimeMillis();
                }
                if(currentTime>4L) {
                    StickDeviceState state = stickDevice.state;
                    if(state == StickDeviceState.STICKDEVICE_STATE_CONNECTED || state == StickDeviceState.STICKDEVICE_STATE_CONNECTING){
                        continue;
                    }
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is being walked.
                    iterator.remove();
                    bUpdateList = true;
                }
            }

            //检测deviceName是否是给定的前缀
            if (deviceName != null && (deviceName.startsWith("MD") || deviceName.startsWith("CD") || deviceName.startsWith("B5")
                    || deviceName.startsWith("B2") || deviceName.startsWith("MC"))){
                //更新设备
                for(StickDevice stickDevice : StickClient.this.scannedDevices) {
                    // Matching is by address. Only rssi is refreshed here; lastTime was already
                    // set in the expiry pass above, and the name stays as first seen.
                    if (stickDevice.getDevice().getAddress().equals(btDevice.getAddress())) {
                        stickDevice.rssi = result.getRssi();
                        bExists = true;
                    }
                }
                if(!bExists){
                    //添加
                    StickDevice newStickDevice = new StickDevice();
                    newStickDevice.rssi = result.getRssi();
                    newStickDevice.name = deviceName;
                    newStickDevice.state = StickDeviceState.STICKDEVICE_STATE_IDLE;
                    newStickDevice.lastTime = System.currentTimeMillis();
                    newStickDevice.setDevice(btDevice);
                    StickClient.this.scannedDevices.add(newStickDevice);
                }
                StickClient client = StickClient.this;
                StickCallback callback = client.listener;
                if(callback != null){
                    // The listener gets the live list, not a copy. It is notified on every
                    // matching result, even when only rssi changed.
                    callback.onDevicesUpdated(client.scannedDevices);
                }
            }

            // Reports removals triggered by non-matching adverts too. A matching advert that also
            // removed entries notifies the listener twice.
            if(bUpdateList){
                StickClient client = StickClient.this;
                StickCallback callback = client.listener;
                if(callback != null){
                    callback.onDevicesUpdated(client.scannedDevices);
                }
            }
        }
    };

    /**
     * Devices handed to connectDevice, at most maxDevices. Their order defines the positions that
     * controlIndex refers to.
     */
    public ArrayList<StickDevice>connectedDevices = new ArrayList<StickDevice>();

    public StickClient(){
        // Start in all-devices mode: -1 makes every send method loop over connectedDevices.
        controlIndex = -1;
        maxDevices = 2;
    }

    public static byte[] hexToBytes(String hex) {
        // Two hex characters per byte, so an odd trailing character is ignored: "0A1" gives the
        // single byte 0x0A. A non-hex pair makes Integer.parseInt throw NumberFormatException.
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            int offset = index * 2;
            bytes[index] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    //检查蓝牙
    private void checkBluetooth() {
        ClientState clientState;
        // Resolves the manager and adapter once and caches them, then reports exactly one
        // ClientState to the listener: POWER_ON, POWER_OFF, MANAGERERROR or ACTIVITY_NULL.
        if (this.activity != null) {
            if (this.bluetoothManager == null) {
                this.bluetoothManager = (BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (this.bluetoothManager != null) {
                if (this.bluetoothAdapter == null) {
                    this.bluetoothAdapter = this.bluetoothManager.getAdapter();
                }
                if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                    clientState = ClientState.CLIENT_STATE_POWER_ON;
                } else {
                    // When the adapter is missing or off, asks the user to enable Bluetooth with
                    // request code 1 and drops both cached references, so the next checkBluetooth
                    // fetches them again.
                    Intent ti = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    this.activity.startActivityForResult(ti, 1);
                    this.bluetoothManager = null;
                    this.bluetoothAdapter = null;
                    clientState = ClientState.CLIENT_STATE_POWER_OFF;
                }
            } else {
                clientState = ClientState.CLIENT_STATE_MANAGERERROR;
            }
        } else {
            clientState = ClientState.CLIENT_STATE_ACTIVITY_NULL;
        }
        if (listener != null) {
            listener.onClientStateChanged(clientState);
        }
    }

    private void stopScanTimer() {
        StickLog.log("Scan time stop ---");
        if (handler != null && scanTimeoutTask != null) {
            // Clears every pending callback on the handler, not only scanTimeoutTask.
            handler.removeCallbacksAndMessages(null);
            scanTimeoutTask = null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        char[] digits = "0123456789ABCDEF".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            // The mask maps negative bytes to 0–255 before they are split into nibbles. For
            // example, {0x0A, (byte) 0xFF} gives "0AFF", always in upper case.
            int value = bytes[index] & 0xff;
            int offset = index * 2;
            chars[offset] = digits[value >>> 4];
            chars[offset + 1] = digits[value & 0xf];
        }
        return new String(chars);
    }

    /**
     * Implemented in the native library loaded above; each returns the byte array that the send
     * methods write to a device.
     */
    private native byte[] processEraseZC(int p0);

    private native byte[] processGetZC(int p0);

    private native byte[] processPowerData();

    private native byte[] processRGBData(byte[] p0);

    private native byte[] processSetVerifyData(byte[] p0);

    private native byte[] processZCData(byte[] p0, int p1, int p2);

    private native byte[] setEncryptShowData(byte[] p0, int p1);

    //扫描超时：30秒后重新开始扫描
    private void startScanTimer() {
        // Cancelling first keeps at most one restart task pending, even though startScan calls
        // this method every time it runs.
        stopScanTimer();
        StickLog.log("Scan time start ---");
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The task stops and restarts the scan. Because startScan posts a new timer before its own
        // checks, this repeats every 30 seconds, even while the adapter is off.
        Runnable task = scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                StickLog.log("Scan is Alive ---");
                StickClient.this.stopScan();
                StickClient.this.startScan();
            }
        };
        try {
            handler.postDelayed(task, 30000L);
        } catch (NullPointerException e) {
            StickLog.log("NullPointerException caught: " + e.getMessage());
        }
    }

    private static final SecureRandom secureRandom = new SecureRandom();

    private int randomInRange(int min, int max) {
        // Returns a value from min inclusive to max exclusive; SecureRandom.nextInt throws
        // IllegalArgumentException if max is not greater than min. With (0, 32767) the value fits
        // in 15 bits.
        return secureRandom.nextInt(max - min) + min;
    }

    public void setListener(StickCallback listener) {
        this.listener = listener;
    }

    /**
     * Encrypts a 16-byte block through native setEncryptShowData, once per target device, and
     * writes it with writeCharacteristicUuid. In all-devices mode only verified devices receive
     * it, and each unverified one gets an ERROR_NO_VERIFY command error. With a selected index,
     * the verified flag is not checked. COMMAND_OK means only that some device was connected, not
     * that a write happened.
     */
    public CommandResult sendEncryptShowDataToWriteCharacteristic(byte[] data) {
        StickLog.log("\u958b\u59cb\u57f7\u884c setEncryptShowData ---");
        if (data.length != 16) {
            return CommandResult.COMMAND_ERROR;
        }
        if (connectedDevices.size() > 0) {
            if (controlIndex == -1) {
                for (StickDevice device : connectedDevices) {
                    byte[] encrypted = setEncryptShowData(data, data.length);
                    if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                        boolean deviceVerified = device.verified;
                        if (deviceVerified) {
                            device.writeData(writeCharacteristicUuid, encrypted);
                        } else {
                            device.deviceListener.onCommandError(device, StickDeviceState.STICKDEVICE_STATE_ERROR_NO_VERIFY);
                        }
                    }
                }
            } else {
                byte[] encrypted = setEncryptShowData(data, data.length);
                StickDevice device = connectedDevices.get(controlIndex);
                if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                    device.writeData(writeCharacteristicUuid, encrypted);
                }
            }
            return CommandResult.COMMAND_OK;
        }
        return CommandResult.COMMAND_ERROR;
    }

    /**
     * Same flow as sendEncryptShowDataToWriteCharacteristic, but it writes with serviceUuid.
     */
    public CommandResult sendEncryptShowData(byte[] data) {
        StickLog.log("\u958b\u59cb\u57f7\u884c setEncryptShowData ---");
        if (data.length != 16) {
            return CommandResult.COMMAND_ERROR;
        }
        if (connectedDevices.size() > 0) {
            if (controlIndex == -1) {
                for (StickDevice device : connectedDevices) {
                    byte[] encrypted = setEncryptShowData(data, data.length);
                    if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                        boolean deviceVerified = device.verified;
                        if (deviceVerified) {
                            device.writeData(serviceUuid, encrypted);
                        } else {
                            device.deviceListener.onCommandError(device, StickDeviceState.STICKDEVICE_STATE_ERROR_NO_VERIFY);
                        }
                    }
                }
            } else {
                byte[] encrypted = setEncryptShowData(data, data.length);
                StickDevice device = connectedDevices.get(controlIndex);
                if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                    device.writeData(serviceUuid, encrypted);
                }
            }
            return CommandResult.COMMAND_OK;
        }
        return CommandResult.COMMAND_ERROR;
    }

    /**
     * Sends processRGBData output with no length check on colorData, rebuilding the payload for
     * each device in all-devices mode. It returns COMMAND_OK once any device is connected,
     * whatever the per-device connection checks found.
     */
    public CommandResult setRGBWithData(byte[] colorData) {
        StickLog.log("\u958b\u59cb\u57f7\u884c setRGBWithData ---");
        if (connectedDevices.size() > 0) {
            StickLog.log("=====================================");
            StickLog.log("currentConnectDevices size is " + connectedDevices.size());
            if (controlIndex == -1) {
                StickLog.log("currentControlIndex is " + controlIndex);
                StickLog.log("\u6240\u6709\u5df2\u9023\u7dda\u8a2d\u5099\u90fd\u57f7\u884c\u6b64\u547d\u4ee4");
                for (StickDevice device : connectedDevices) {
                    byte[] data = processRGBData(colorData);
                    if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                        // The hex string is built only while logging is on, so the conversion is
                        // skipped otherwise.
                        if (StickLog.isEnabled()) {
                            String hex = bytesToHex(colorData);
                            StickLog.log("\u8a2d\u5099 " + device.name + "\u6e96\u5099\u5beb\u5165colorData " + hex);
                        }
                        device.writeData(serviceUuid, data);
                    }
                }
            } else {
                StickLog.log("currentControlIndex is " + controlIndex);
                byte[] data = processRGBData(colorData);
                StickDevice device = connectedDevices.get(controlIndex);
                if (StickLog.isEnabled()) {
                    String hex = bytesToHex(colorData);
                    StickLog.log("\u8a2d\u5099 " + device.name + "\u6e96\u5099\u5beb\u5165colorData " + hex);
                }
                if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                    device.writeData(serviceUuid, data);
                }
            }
            StickLog.log("=====================================");
            return CommandResult.COMMAND_OK;
        }
        StickLog.log("currentConnectDevices size = 0 \u547d\u4ee4\u7121\u6cd5\u57f7\u884c \u56de\u50b3 COMMAND_ERROR ");
        StickLog.log("=====================================");
        return CommandResult.COMMAND_ERROR;
    }

    /**
     * Writes straight to the given device, ignoring controlIndex and connectedDevices. Unlike the
     * broadcast senders, it returns COMMAND_OK only when that device passes checkDeviceConnection.
     */
    public CommandResult setVerifyData(StickDevice device, byte[] verifyData) {
        if (verifyData.length != 16) {
            return CommandResult.COMMAND_ERROR;
        }
        byte[] data = processSetVerifyData(verifyData);
        if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
            device.writeData(serviceUuid, data);
            return CommandResult.COMMAND_OK;
        }
        return CommandResult.COMMAND_ERROR;
    }

    public CommandResult setZCCodeWithData(byte[] zcData) {
        StickLog.log("\u958b\u59cb\u57f7\u884c setZCCodeWithData ---");
        StickLog.log("=====================================");
        // Data must be a whole number of 16-byte blocks, at most 1168 bytes. An empty array passes
        // this check and queues no data blocks.
        if (zcData.length % 16 != 0 || zcData.length > 1168) {
            StickLog.log("zc data \u4e0d\u662f16 \u500d\u6578\u7684\u9577\u5ea6 \u56de\u50b3COMMAND_ERROR");
            StickLog.log("=====================================");
            return CommandResult.COMMAND_ERROR;
        }
        if (connectedDevices.size() > 0) {
            ArrayList<byte[]> commands = new ArrayList<>();
            // Writes go in this order: this fixed two-byte command, four erase commands for
            // sectors 0–3, the power command, then one command per 16-byte block. For example, 48
            // bytes gives blocks 0–2 and nine commands in all, and an empty array gives six.
            commands.add(new byte[]{85, 0});
            int block = 0;
            for (int sector = 0; sector < 4; sector++) {
                commands.add(processEraseZC(sector));
            }
            commands.add(processPowerData());
            // At the 1,168-byte limit this yields 73 blocks numbered 0–72, the same range
            // getZCCode requests.
            int blockCount = (int) Math.ceil(zcData.length / 16.0);
            for (; block < blockCount; block++) {
                int offset = block * 16;
                if (zcData.length - offset >= 16) {
                    commands.add(processZCData(Arrays.copyOfRange(zcData, offset, offset + 16), block, 16));
                } else {
                    commands.add(processZCData(Arrays.copyOfRange(zcData, offset, zcData.length), block, zcData.length - offset));
                }
            }
            if (commands.size() > 0) {
                if (controlIndex == -1) {
                    StickLog.log("currentControlIndex is " + controlIndex);
                    StickLog.log("\u5c07\u5c0d\u6240\u6709\u5df2\u9023\u7dda\u8a2d\u5099 \u57f7\u884c\u547d\u4ee4");
                    for (StickDevice device : connectedDevices) {
                        if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                            if (StickLog.isEnabled()) {
                                String hex = bytesToHex(zcData);
                                StickLog.log("\u8a2d\u5099 " + device.name + "\u6e96\u5099\u5beb\u5165zccode " + hex);
                            }
                            // Every target device receives this same list instance.
                            device.writeDataList(commands);
                        }
                    }
                } else {
                    StickDevice device = connectedDevices.get(controlIndex);
                    if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                        if (StickLog.isEnabled()) {
                            String hex = bytesToHex(zcData);
                            StickLog.log("\u8a2d\u5099 " + device.name + "\u6e96\u5099\u5beb\u5165zccode " + hex);
                        }
                        device.writeDataList(commands);
                    }
                }
                StickLog.log("=====================================");
                return CommandResult.COMMAND_OK;
            }
            StickLog.log("\u547d\u4ee4\u9663\u5217\u7570\u5e38 \u547d\u4ee4\u7121\u6cd5\u57f7\u884c \u56de\u50b3 COMMAND_ERROR ");
            StickLog.log("=====================================");
            return CommandResult.COMMAND_ERROR;
        }
        StickLog.log("currentConnectDevices size = 0 \u547d\u4ee4\u7121\u6cd5\u57f7\u884c \u56de\u50b3 COMMAND_ERROR ");
        StickLog.log("=====================================");
        return CommandResult.COMMAND_ERROR;
    }

    public void startScan() {
        StickLog.log("start Scan ---");
        // The restart timer is posted before any check, so a missing scanner, a disabled adapter
        // or an already running scan all still leave a retry pending.
        startScanTimer();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (leScanner == null) {
                if (bluetoothAdapter != null) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
            }
            if (leScanner == null) {
                StickLog.log("BluetoothLeScanner null ---");
                if (listener != null) {
                    listener.onClientStateChanged(ClientState.CLIENT_STATE_SCANNER_ERROR);
                }
                return;
            }
            if (scanning) {
                StickLog.log("isScanning ---");
                return;
            }
            scanning = true;
            List<ScanFilter> filters = new ArrayList<>();
            // A single empty filter matches every advertisement; name filtering happens in
            // scanCallback.
            filters.add(new ScanFilter.Builder().build());
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            leScanner.startScan(filters, scanSettings, scanCallback);
            if (connectedDevices.size() > 0) {
                StickLog.log("currentConnectDevices size > 0 add to stickDevices ---");
                // Seeds the visible list with the connected devices and tells the listener at
                // once. With none connected, the previous scannedDevices list is kept.
                ArrayList<StickDevice> devices = scannedDevices = new ArrayList<>(connectedDevices);
                if (listener != null) {
                    listener.onDevicesUpdated(devices);
                }
            }
            return;
        }
        if (listener != null) {
            listener.onClientStateChanged(ClientState.CLIENT_STATE_SCANNER_ERROR);
        }
    }

    public void stopScan() {
        StickLog.log("stop scan ---");
        if (leScanner == null) {
            if (bluetoothAdapter != null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (leScanner == null) {
                StickLog.log("BluetoothScanner null ---");
                if (listener != null) {
                    listener.onClientStateChanged(ClientState.CLIENT_STATE_SCANNER_ERROR);
                }
                return;
            }
            if (!scanning) {
                StickLog.log("isStopScanning  ---");
                return;
            }
            // The timer is cleared only when a scan was running; calling stopScan on an idle
            // client leaves any pending restart in place.
            stopScanTimer();
            scanning = false;
            leScanner.stopScan(scanCallback);
            return;
        }
        if (listener != null) {
            listener.onClientStateChanged(ClientState.CLIENT_STATE_SCANNER_ERROR);
        }
    }

    @Override
    public void onBatteryReceived(StickDevice device, int percent, int charging, int ascend) {
        // This and the other dispatcher callbacks forward to the device's own deviceListener under
        // a different method name. They drop the event while that listener is null, which
        // onStateChanged causes after a disconnect or timeout.
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceValues(device, percent, charging, ascend);
        }
    }

    @Override
    public void onDeviceInfoReceived(StickDevice device, byte[] mac, int first, int second, int third, int fourth, int fifth) {
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceDataValues(device, mac, first, second, third, fourth, fifth);
        }
    }

    @Override
    public void onPatternSlotReceived(StickDevice device, int slot) {
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceValue(device, slot);
        }
    }

    @Override
    public void onStateChanged(StickDevice device, StickDeviceState state) {
        // List cleanup runs before the listener hears the new state, so by then the device is
        // already gone from connectedDevices and scannedDevices.
        switch (state) {
            case STICKDEVICE_STATE_CONNECT_TIMEOUT:
                StickLog.log("STICKDEVICE_STATE_CONNECT_TIMEOUT");
                // After a timeout controlIndex is kept unless it is past the list's end.
                device.verified = false;
                connectedDevices.remove(device);
                scannedDevices.remove(device);
                // Worked cases: two devices with controlIndex 1, minus one device, give min(1, 0)
                // = 0; -1 stays -1; an emptied list gives min(0, -1) = -1.
                controlIndex = Math.min(controlIndex, connectedDevices.size() - 1);
                StickLog.log("STICKDEVICE_STATE_CONNECT_TIMEOUT");
                break;
            case STICKDEVICE_STATE_DISCONNECTED:
                verified = Boolean.FALSE;
                device.verified = false;
                connectedDevices.remove(device);
                scannedDevices.remove(device);
                // A disconnect always resets the selection: 0 if any device remains, otherwise -1
                // for all-devices mode.
                if (connectedDevices.size() > 0) {
                    controlIndex = 0;
                    break;
                }
                if (connectedDevices.size() == 0) {
                    controlIndex = -1;
                }
                break;
            default:
                break;
        }
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceStateChanged(device, state);
        }
        // The listener is detached only after it has received this state change. A timeout also
        // returns the device to IDLE, which connectDevice accepts for a new connect.
        switch (state) {
            case STICKDEVICE_STATE_CONNECT_TIMEOUT:
                device.state = StickDeviceState.STICKDEVICE_STATE_IDLE;
                // 超时后同样清除设备监听
            case STICKDEVICE_STATE_DISCONNECTED:
                device.deviceListener = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onZcCodeReceived(StickDevice device, int count, String code) {
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceMessage(device, count, code);
        }
    }

    @Override
    public void onDataReceived(StickDevice device, byte[] data) {
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceDataReceived(device, data);
        }
    }

    @Override
    public void onValueReceived(StickDevice device, byte[] value) {
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceResponse(device, value);
        }
    }

    @Override
    public void onDeviceIdReceived(StickDevice device, int status, String id) {
        StickDeviceListener deviceListener = device.deviceListener;
        if (deviceListener != null) {
            deviceListener.onDeviceNotice(device, status, id);
        }
    }

    public void setActivity(Activity activity) {
        // Setting the activity resolves the Bluetooth services at once and reports the adapter
        // state to the listener.
        this.activity = activity;
        checkBluetooth();
    }

    public CommandResult checkDeviceConnection(StickDevice device) {
        try {
            // Only STATE_CONNECTED passes. Disconnected, connecting or disconnecting devices get a
            // SENDCOMMAND_UNENABLE command error and COMMAND_DEVICE_UNABLE.
            int connectionState = bluetoothManager.getConnectionState(device.getDevice(), BluetoothProfile.GATT);
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                StickLog.log("\u8981\u57f7\u884c\u547d\u4ee4\u4f46\u8a2d\u5099\u65b7\u7dda\u4e86 ---");
                device.deviceListener.onCommandError(device, StickDeviceState.STICKDEVICE_STATE_SENDCOMMAND_UNENABLE);
                return CommandResult.COMMAND_DEVICE_UNABLE;
            }
            if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                StickLog.log("\u8981\u57f7\u884c\u547d\u4ee4\u4f46\u8a2d\u5099\u5728\u5176\u4ed6\u72c0\u614b BluetoothProfile state is "
                        + connectionState);
                device.deviceListener.onCommandError(device, StickDeviceState.STICKDEVICE_STATE_SENDCOMMAND_UNENABLE);
                return CommandResult.COMMAND_DEVICE_UNABLE;
            }
            StickLog.log("\u8a2d\u5099\u9023\u7dda\u72c0\u614b\u6aa2\u67e5\u5b8c\u6210\uff0c\u53ef\u4ee5\u4e0b\u547d\u4ee4");
            return CommandResult.COMMAND_OK;
        } catch (NullPointerException e) {
            Log.v(StickClientConstants.TAG, "check devic connect crash " + e.getMessage());
            return CommandResult.COMMAND_DEVICE_UNABLE;
        }
    }

    public void connectDevice(StickDevice device) {
        // Calls beyond maxDevices are ignored without notice. Each accepted call first switches to
        // all-devices mode; a device not yet listed is then appended and controlIndex becomes 0,
        // so later commands go only to the first listed device.
        if (connectedDevices.size() < maxDevices) {
            controlIndex = -1;
            for (StickDevice connectedDevice : connectedDevices) {
                // For an already listed address, the delegate and timeout are set on the passed
                // object. connect runs only from IDLE or DISCONNECTED, so repeating the call while
                // CONNECTING or CONNECTED does nothing.
                if (device.getDevice().getAddress().equals(connectedDevice.getDevice().getAddress())) {
                    device.clientDelegate = this;
                    device.setConnectTimeout(connectTimeout);
                    StickDeviceState state = device.state;
                    StickDeviceState connecting = StickDeviceState.STICKDEVICE_STATE_CONNECTING;
                    if (state == connecting) {
                        return;
                    }
                    if (state == StickDeviceState.STICKDEVICE_STATE_CONNECTED) {
                        return;
                    }
                    if (state == StickDeviceState.STICKDEVICE_STATE_DISCONNECTED || state == StickDeviceState.STICKDEVICE_STATE_IDLE) {
                        StickLog.log(connectedDevice.name + " is connecting a");
                        device.state = connecting;
                        device.connect(activity);
                    }
                    return;
                }
            }
            controlIndex = 0;
            // New entries start unverified; verifyDevice must succeed before encrypted show data
            // reaches them in all-devices mode.
            device.verified = false;
            connectedDevices.add(device);
            device.clientDelegate = this;
            device.setConnectTimeout(connectTimeout);
            StickDeviceState state = device.state;
            StickDeviceState connecting = StickDeviceState.STICKDEVICE_STATE_CONNECTING;
            if (state == connecting) {
                return;
            }
            if (state == StickDeviceState.STICKDEVICE_STATE_CONNECTED) {
                return;
            }
            if (state == StickDeviceState.STICKDEVICE_STATE_DISCONNECTED || state == StickDeviceState.STICKDEVICE_STATE_IDLE) {
                StickLog.log(device.name + " is connecting b");
                device.state = connecting;
                device.connect(activity);
            }
        }
    }

    public void setControlIndex(int controlIndex) {
        Log.v("stick_index", "select index " + controlIndex);
        // Stored without a range check. The send methods use it directly as a connectedDevices
        // index unless it is -1.
        this.controlIndex = controlIndex;
    }

    public void selectDevice(StickDevice device) {
        for (int index = 0; index < connectedDevices.size(); index++) {
            // Matching by address means a different StickDevice object for the same peripheral
            // still selects the listed entry. With no match, controlIndex is left unchanged.
            if (device.getDevice().getAddress().equals(connectedDevices.get(index).getDevice().getAddress())) {
                controlIndex = index;
                Log.v("stick_index", "select index " + controlIndex);
                break;
            }
        }
    }

    public void clearActivity() {
        // Afterwards disconnectAll skips device.disconnect, and connectDevice passes null to
        // StickDevice.connect.
        activity = null;
    }

    // 解密设备回传资料，比对MAC与随机数
    public Boolean verifyDevice(StickDevice device, String key, String data) {
        // Clearing the pending flag first lets createVerifyData issue a new challenge whether or
        // not this check passes.
        device.verifyPending = false;
        Boolean result = Boolean.FALSE;
        byte[] keyBytes = hexToBytes(key);
        byte[] dataBytes = hexToBytes(data);
        byte[] decrypted = AES.getInstance().decrypt(dataBytes, keyBytes);
        // The decrypted layout mirrors createVerifyData: the MAC sits in bytes 0–5 and the
        // challenge, low byte first, in bytes 12–13.
        byte[] macBytes = Arrays.copyOfRange(decrypted, 0, 6);
        byte[] challengeBytes = Arrays.copyOfRange(decrypted, 12, 14);
        String mac = bytesToHex(macBytes);
        // Little-endian decode: bytes {0x34, 0x12} give 0x1234 = 4660.
        int challenge = (challengeBytes[1] << 8 & 0xffff) + (challengeBytes[0] & 0xff);
        // Characters 2 to 13 of the name must equal the upper-case hex from bytesToHex. The result
        // becomes TRUE only when both the MAC and the stored challenge match.
        Boolean macMatches = device.name.substring(2, 14).equals(mac) ? Boolean.TRUE : result;
        if (device.challenge == challenge) {
            result = macMatches;
        }
        if (result) {
            verified = Boolean.TRUE;
            device.verified = true;
        }
        return result;
    }

    public void removeListener() {
        listener = null;
    }

    public void disconnectAll() {
        StickLog.log("====================================");
        // Devices already DISCONNECTED are just dropped; the others get disconnect() only while an
        // activity is set. Every device is unverified and removed from scannedDevices, and
        // afterwards the list is cleared and controlIndex reset to -1, whichever branch each
        // device took.
        Iterator<StickDevice> iterator = connectedDevices.iterator();
        while (iterator.hasNext()) {
            StickDevice device = iterator.next();
            if (device.state == StickDeviceState.STICKDEVICE_STATE_DISCONNECTED) {
                verified = Boolean.FALSE;
                device.verified = false;
                StickLog.log("disconn " + device.name + " currentControlIndex is " + controlIndex + " ---");
                iterator.remove();
            } else {
                StickLog.log("disconn " + device.name + " currentControlIndex is " + controlIndex + " ---");
                if (activity != null) {
                    device.disconnect();
                }
                verified = Boolean.FALSE;
                device.verified = false;
            }
            scannedDevices.remove(device);
            StickLog.log("remove deivce");
        }
        controlIndex = -1;
        connectedDevices.clear();
        StickLog.log("disconn All currentControlIndex is " + controlIndex + " ---");
        StickLog.log("====================================");
    }

    // 以设备MAC与随机数产生验证资料
    public byte[] createVerifyData(StickDevice device, String key) {
        // Returns null while an earlier challenge still awaits verifyDevice, so each device has at
        // most one challenge outstanding.
        if (device.verifyPending) {
            return null;
        }
        device.verifyPending = true;
        // Characters 2 to 13 of the name are used as the 12-hex-digit MAC; a name shorter than 14
        // characters makes substring throw StringIndexOutOfBoundsException.
        String mac = device.name.substring(2, 14);
        byte[] keyBytes = hexToBytes(key);
        // Repeating the MAC fills 12 bytes, and four more bytes make the 16-byte plaintext. For
        // example, challenge 4660 (0x1234) is stored as 0x34, 0x12, followed by the fixed bytes 76
        // and 77.
        byte[] macBytes = hexToBytes(mac + mac);
        int challenge = randomInRange(0, 32767);
        // Kept on the device so that verifyDevice can compare it with the decrypted reply.
        device.challenge = challenge;
        byte[] challengeBytes = {(byte) (challenge & 0xff), (byte) (challenge >> 8), 76, 77};
        byte[] plain = new byte[macBytes.length + 4];
        System.arraycopy(macBytes, 0, plain, 0, macBytes.length);
        System.arraycopy(challengeBytes, 0, plain, macBytes.length, 4);
        return AES.getInstance().encrypt(plain, keyBytes);
    }

    public CommandResult sendPowerData() {
        if (connectedDevices.size() > 0) {
            // Built once, so every target receives the same bytes. As with the other senders,
            // COMMAND_OK means only that some device was connected.
            byte[] data = processPowerData();
            if (controlIndex == -1) {
                for (StickDevice device : connectedDevices) {
                    if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                        device.writeData(serviceUuid, data);
                    }
                }
            } else {
                StickDevice device = connectedDevices.get(controlIndex);
                if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                    device.writeData(serviceUuid, data);
                }
            }
            return CommandResult.COMMAND_OK;
        }
        return CommandResult.COMMAND_ERROR;
    }

    public int getControlIndex() {
        Log.v("stick_index", "currentControlIndex index " + controlIndex);
        return controlIndex;
    }

    public CommandResult getZCCode() {
        StickLog.log("\u958b\u59cb\u57f7\u884c getZCCode ---");
        StickLog.log("=====================================");
        if (connectedDevices.size() > 0) {
            ArrayList<byte[]> commands = new ArrayList<>();
            // Queues one read command for each block 0–72: 73 blocks of 16 bytes, matching the
            // 1,168-byte limit in setZCCodeWithData.
            for (int block = 0; block < 73; block++) {
                commands.add(processGetZC(block));
            }
            if (commands.size() > 0) {
                if (controlIndex == -1) {
                    StickLog.log("currentControlIndex is " + controlIndex);
                    StickLog.log("\u5c07\u5c0d\u6240\u6709\u5df2\u9023\u7dda\u8a2d\u5099 \u57f7\u884c\u547d\u4ee4");
                    for (StickDevice device : connectedDevices) {
                        if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                            if (StickLog.isEnabled()) {
                                StickLog.log("\u8a2d\u5099 " + device.name + "\u6e96\u5099\u5beb\u5165getZCCode\u6307\u4ee4 ");
                            }
                            device.writeDataList(commands);
                        }
                    }
                } else {
                    StickDevice device = connectedDevices.get(controlIndex);
                    if (checkDeviceConnection(device) == CommandResult.COMMAND_OK) {
                        if (StickLog.isEnabled()) {
                            StickLog.log("\u8a2d\u5099 " + device.name + "\u6e96\u5099\u5beb\u5165getZCCode\u6307\u4ee4 ");
                        }
                        device.writeDataList(commands);
                    }
                }
                StickLog.log("=====================================");
                return CommandResult.COMMAND_OK;
            }
            StickLog.log("\u547d\u4ee4\u9663\u5217\u7570\u5e38 \u547d\u4ee4\u7121\u6cd5\u57f7\u884c \u56de\u50b3 COMMAND_ERROR ");
            StickLog.log("=====================================");
            return CommandResult.COMMAND_ERROR;
        }
        StickLog.log("currentConnectDevices size = 0 \u547d\u4ee4\u7121\u6cd5\u57f7\u884c \u56de\u50b3 COMMAND_ERROR ");
        StickLog.log("=====================================");
        return CommandResult.COMMAND_ERROR;
    }
}
