/*
 * Manages one Bluetooth LE stick: it connects, finds its service, then sends commands one packet
 * at a time and reads a response back after each write. connect opens GATT and starts a connect
 * timeout, and the callbacks then run in order: connected, MTU request, onMtuChanged, service
 * discovery, and finally the CONNECTED report. writeDataList stores a batch and calls
 * sendNextPacket. Each packet write leads to onCharacteristicWrite, then
 * readCharacteristicForCheck, then onCharacteristicRead, which parses the reply by its first byte
 * and may call sendNextPacket again. The fields busy, waitingRead, zcMode, queueIndex and
 * packetQueue carry this shared state between the callbacks, and a 3-second command timer on the
 * main looper resets the device when a step stalls.
 */
package com.cynerex.StickClient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import common.StickClientConstants;
import common.StickLog;

import callback.StickDeviceEventDispatcher;
import callback.StickDeviceListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.UUID;

public class StickDevice {

    static {
        // Runs once when the class loads; if the native library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("lumiCrypt");
    }

    // 以下 "processXXX" 為 Native C 程式碼共用函式
    private native boolean processCheck(byte[] data);
    /**
     * Used in onCharacteristicRead to decide whether a reply that matched no type is a code chunk
     * to be collected.
     */
    private native boolean processCheck2(byte[] data);
    /**
     * The returned string is compared with the hex form of a reply's first byte to choose its
     * handling; onCharacteristicRead uses indices 0 through 10.
     */
    private native String processGetType(int index);
    /**
     * Called only with argument 0, for a zcMode batch when the device model byte is 0x02 or 0x03;
     * the result is added to packetQueue as the next packet.
     */
    private native byte[] processNewZCCode(int channelShift);

    // BLE 相關
    private final UUID serviceUuid = UUID.fromString("00007610-0000-1000-8000-00805f9b34fb");
    /**
     * Every queued packet is written here, and each completed write triggers a read-back of
     * readCharUuid.
     */
    private final UUID writeCharUuid = UUID.fromString("00007613-0000-1000-8000-00805f9b34fb");
    /**
     * Read after each write to the write characteristic; its value is the reply that
     * onCharacteristicRead parses.
     */
    private final UUID readCharUuid = UUID.fromString("00007612-0000-1000-8000-00805f9b34fb");
    /**
     * A completed write here is reported as COMMAND_RES_OK at once, with no read-back.
     */
    private final UUID encryptCharUuid = UUID.fromString("00007616-0000-1000-8000-00805f9b34fb");
    /**
     * The standard 16-bit Characteristic User Description descriptor UUID expressed in full
     * 128-bit form.
     */
    private final UUID userDescUuid = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    private BluetoothDevice device;
    /**
     * Assigned only in connect; disconnect and the disconnect callbacks close it but do not set it
     * to null.
     */
    public BluetoothGatt gatt;
    /**
     * Each StickDevice has its own. The write and read paths look them up again from gatt before
     * each use.
     */
    private BluetoothGattService service;
    /**
     * Cached by onServicesDiscovered and fetched again from gatt in writeData before every write.
     */
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic readChar;
    private BluetoothGattCharacteristic encryptChar;

    /**
     * Also used as the loop bound in writeNextDescriptor, so it must match the length of
     * descriptorQueue.
     */
    private static int descriptorQueueCapacity = 8;
    private static int characteristicCapacity = 8;

    /**
     * Set by writeDataList. Cleared when sendNextPacket finishes a batch, by resetState, and by
     * replies of types 0, 1 and 2.
     */
    public boolean busy = false;
    /**
     * True while a read-back is outstanding. While it is set, readCharacteristicForCheck returns
     * early and writeData parks its data in pendingData.
     */
    public boolean waitingRead = false;
    public boolean ready = false;

    /**
     * Assigned from a signed byte, so a status byte of 0x80 is stored as -128.
     */
    public int deviceStatus = 0x00;
    public boolean active = false;
    /**
     * Index of the next packet to send. It starts at 1 when the batch opens with 0x55 0x00, and it
     * is set past the end of the list to stop a batch early.
     */
    private int queueIndex = 0;

    /**
     * A first-in, first-out queue whose head is always at index 0, with descriptorQueueSize
     * counting the filled slots.
     */
    private BluetoothGattDescriptor[] descriptorQueue = new BluetoothGattDescriptor[descriptorQueueCapacity];
    private int descriptorQueueSize = 0;
    private BluetoothGattCharacteristic[] characteristicQueue = new BluetoothGattCharacteristic[characteristicCapacity];
    private int characteristicQueueSize = 0;

    public String name;
    public StickDeviceListener deviceListener;
    /**
     * Re-created on each startCommandTimer call and set to null by cancelCommandTimer;
     * cancelCommandTimer does nothing while it is null.
     */
    private Runnable commandTimeoutTask;
    private Handler commandHandler;
    private Handler connectHandler;
    private Runnable connectTimeoutRunnable;

    /**
     * resetState sets this to -1.
     */
    public long lastTime;
    public int sequence;
    public int rssi;
    /**
     * Set by writeDataList for a 0x55 0x00 batch. The first type-8 reply consumes it and may add a
     * generated code packet instead of reporting the battery.
     */
    boolean zcMode = false;
    private int mode;

    public StickClientConstants.StickDeviceState state;
    public boolean enabled = false;

    /**
     * Hex text of the most recent code chunk. A later chunk that contains it counts as a repeat.
     */
    private String lastResponse = "";
    /**
     * Counts back-to-back repeated chunks; the third repeat ends the batch.
     */
    private int repeatCount = 0;
    private String zcCodeBuffer = ""; //之後會被 "F9578D61AB8F94B555301ECA60155754" 把它清空的資料
    /**
     * Counts chunks appended after chunk 0, and is passed to onZcCodeReceived.
     */
    private int packetCount = 0;

    public StickDeviceEventDispatcher clientDelegate;
    public boolean verified = false;
    public boolean verifyPending = false;
    public int challenge;
    /**
     * In seconds and multiplied by 1000 in connect. If it is never set, it stays 0 and the timeout
     * is posted with no delay.
     */
    private int connectTimeout;
    /**
     * Holds the caller's list by reference rather than a copy, so adding to or clearing it changes
     * the caller's list.
     */
    private ArrayList<byte[]> packetQueue;
    /**
     * Holds a write that arrived while a read was outstanding; it is sent again after a reply of
     * type 1 or 2.
     */
    private byte[] pendingData;

    public BluetoothDevice getDevice(){
        return device;
    }

    public void setDevice(BluetoothDevice device){
        this.device = device;
    }

    /**
     * setDevice must be called first, because getDevice().getAddress() needs a non-null device.
     * The CONNECTING state is reported before any Bluetooth call is made.
     */
    public void connect(Activity context){
        StickLog.log("=====================================");
        state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_CONNECTING;
        if (clientDelegate != null){
            clientDelegate.onStateChanged(this,state);
        }else{
            StickLog.log( "clientDelegate == nil");
        }

        // 連接 GATT 服務
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Looks the device up again through the default adapter by its address, replacing the
        // stored BluetoothDevice.
        device = bluetoothAdapter.getRemoteDevice(getDevice().getAddress());
        StickLog.log( "設備" + name + "連線中 stickState 轉為STICKDEVICE_STATE_CONNECTING");
        // With autoConnect set to true, the stack connects whenever the device becomes available
        // instead of making one direct attempt.
        gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_AUTO);
        if (connectHandler == null) {
            connectHandler = new Handler(Looper.getMainLooper());
        }
        // The TimerTask is used only as a Runnable on the main-looper handler and is never
        // scheduled on a Timer.
        connectTimeoutRunnable = connectTimeoutTask;
        // Cancelled by cancelConnectTimer in onConnectionStateChange or disconnect. For example, a
        // setting of 10 gives a 10000 ms delay. When it fires, it only reports CONNECT_TIMEOUT.
        connectHandler.postDelayed(connectTimeoutRunnable, connectTimeout * 1000L);
        StickLog.log("=====================================");
    }

    public void setConnectTimeout(int seconds){
        connectTimeout = seconds;
    }

    /**
     * Calls close without a prior gatt.disconnect. The listener receives DISCONNECTED_BYUSER while
     * the state field holds DISCONNECTED.
     */
    public void disconnect(){
        StickLog.log("=====================================");
        if ((gatt) != null && ( device != null)) {
            // 斷開 GATT 連線
            gatt.close();

            // 更新設備狀態為已斷開連線
            state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_DISCONNECTED;
            StickLog.log( "設備 " + name + "執行斷線 並將state 轉變為STICKDEVICE_STATE_DISCONNECTED");

            // 通知代理斷線事件
            StickLog.log( "設備 " + name + "delegate 回傳 STICKDEVICE_STATE_DISCONNECTED_BYUSER");
            if (clientDelegate != null) {
                clientDelegate.onStateChanged(this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_DISCONNECTED_BYUSER);
            }
        }
        StickLog.log("=====================================");
        // Runs even when gatt or device is null, so a pending connect timeout is cleared in every
        // case.
        cancelConnectTimer();
    }

    /**
     * Called from onDescriptorWrite, so only one descriptor write is in flight and each completion
     * starts the next. For example, with size 2 and slots [a, b, null…], it writes a, leaving [b,
     * null…] and size 1.
     */
    public void writeNextDescriptor() {
        if (descriptorQueueSize != 0) {
            gatt.writeDescriptor(descriptorQueue[0]);
            descriptorQueueSize--;
            // 佇列往前移一格，最後一格清空
            for (int i = 0; i < descriptorQueueCapacity; i++) {
                if (i < descriptorQueueCapacity - 1) {
                    descriptorQueue[i] = descriptorQueue[i + 1];
                    continue;
                }
                descriptorQueue[i] = null;
            }
        }
    }

    /**
     * Issues the read-back that follows a completed write. The reply arrives in
     * onCharacteristicRead, which clears waitingRead.
     */
    public void readCharacteristicForCheck() {
        StickLog.log("=====================================");
        if (waitingRead) {
            return;
        }
        if (device == null) {
            return;
        }
        if (gatt == null) {
            return;
        }
        // Started before the characteristic lookup. If the read never returns, the timer resets
        // state and reports COMMAND_TIMEOUT.
        startCommandTimer();
        StickLog.log("設備 " + name + "準備讀取 確認資料是否寫入完成");
        try {
            // getService returns null when the service is absent, and the resulting
            // NullPointerException is caught below.
            readChar = gatt.getService(serviceUuid).getCharacteristic(readCharUuid);
        } catch (NullPointerException e) {
            StickLog.log("NullPointerException caught: " + e.getMessage());
            resetState();
            if (clientDelegate != null) {
                clientDelegate.onStateChanged(this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_SENDCOMMAND_UNENABLE);
            }
            return;
        }gatt.readCharacteristic(readChar);
        waitingRead = true;
        StickLog.log("=====================================");
    }

    /**
     * Cancels any earlier timer first, so only one command timeout is pending at a time.
     */
    private void startCommandTimer() {
        cancelCommandTimer();
        if (commandHandler == null) {
            commandHandler = new Handler(Looper.getMainLooper());
        }

        commandTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // 倒計時結束後執行的程式碼
                resetState();
                if (clientDelegate != null){
                    clientDelegate.onStateChanged(StickDevice.this, StickClientConstants.StickDeviceState.STICKDEVICE_STATE_COMMAND_TIMEOUT);
                }
            }
        };

        try {
            // If it runs out, resetState clears busy, waitingRead and zcMode but leaves queueIndex
            // and packetQueue as they are.
            commandHandler.postDelayed(commandTimeoutTask, 3000); // 倒計時3秒
        } catch(NullPointerException e) {
            StickLog.log("NullPointerException caught: " + e.getMessage());
            if (clientDelegate != null){
                clientDelegate.onStateChanged(StickDevice.this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_ERROR);
            }
        }

    }

    /**
     * Reports only; it neither closes gatt nor changes the state field.
     */
    private TimerTask connectTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            if (clientDelegate != null) {
                clientDelegate.onStateChanged(StickDevice.this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_CONNECT_TIMEOUT);
            }
        }
    };

    /**
     * Rejects a new batch with BUSY while the previous one still has unsent packets. The list must
     * not be empty, because get(0) throws on an empty list.
     */
    public void writeDataList(ArrayList<byte[]> commands) {
        if ((device == null)) {
            return;
        }
        if (gatt == null) {
            return;
        }
        if (packetQueue != null && queueIndex < packetQueue.size()) {
            if (clientDelegate != null) {
                clientDelegate.onStateChanged(this, StickClientConstants.StickDeviceState.STICKDEVICE_STATE_BUSY);
            }
            return;
        }

        zcCodeBuffer = "";
        lastResponse = "";
        repeatCount = 0;
        packetCount = 0;
        queueIndex = 0;
        busy = true;
        packetQueue = commands;

        // A first packet shorter than 2 bytes has its missing byte read as zero, because
        // copyOfRange pads with zeros past the end.
        byte[] firstPacket = packetQueue.get(0);

        byte[] firstByte = Arrays.copyOfRange(firstPacket, 0, 1);
        byte[] secondByte = Arrays.copyOfRange(firstPacket, 1, 2);
        String firstHex = StickClient.bytesToHex(firstByte);
        String secondHex = StickClient.bytesToHex(secondByte);
        // For example, with a first packet 55 00 …, queueIndex becomes 1, so that packet is never
        // written; it only switches on zcMode.
        if (firstHex.equals("55") && secondHex.equals("00")) {
            queueIndex++;
            zcMode = true;
        }

        sendNextPacket();
    }

    /**
     * Sends one packet per call. The next call comes from onCharacteristicRead after the packet's
     * reply, so packets never overlap.
     */
    private void sendNextPacket() {
        StickLog.log("=====================================");
        StickLog.log("array size is " + (packetQueue == null ? 0 : packetQueue.size()) + " arrcount is " + queueIndex + " busy " + busy);

        if (packetQueue != null && packetQueue.size() > queueIndex) {
            byte[] packet = packetQueue.get(queueIndex);
            // Incremented before the write, so the next call picks the following packet.
            queueIndex++;
            startCommandTimer();
            writeData(writeCharUuid, packet);
            StickLog.log("=====================================");
            return;
        }

        // Cleared once every packet is sent, so the busy check in writeDataList does not reject the
        // next batch.
        packetQueue = null;

        if (busy) {
            // Compares string references, not contents; the reset to "" below makes the empty case
            // the same object.
            if (zcCodeBuffer != "") {
                StickLog.log("設備 " + name + "取得ZCCode is " + zcCodeBuffer);
                if (clientDelegate != null) {
                    if (zcCodeBuffer.length() > 32) {
                        // Removes every run of 32 zero characters. For example, a 64-character
                        // buffer whose second chunk was replaced by zeros is cut back to its first
                        // 32 characters.
                        zcCodeBuffer = zcCodeBuffer.replace("00000000000000000000000000000000", "");
                    }
                    // Sent before COMMAND_SEND_COMPLETE, with packetCount giving the number of
                    // chunks appended after chunk 0.
                    clientDelegate.onZcCodeReceived(StickDevice.this,packetCount,zcCodeBuffer);
                }
            }
            zcCodeBuffer = "";
            lastResponse = "";
            repeatCount = 0;
            packetCount = 0;
            busy = false;
            StickLog.log("設備 " + name + "陣列命令執行完畢 回傳STICKDEVICE_STATE_COMMAND_SEND_COMPLETE");
            if (clientDelegate != null) {
                clientDelegate.onStateChanged(StickDevice.this, StickClientConstants.StickDeviceState.STICKDEVICE_STATE_COMMAND_SEND_COMPLETE);
            }
        }
        StickLog.log("=====================================");
    }

    /**
     * Removes every callback and message queued on commandHandler, not only the timeout task.
     */
    private void cancelCommandTimer() {
        if (commandHandler != null && commandTimeoutTask != null) {
            // 取消倒計時
            commandHandler.removeCallbacksAndMessages(null);
            commandTimeoutTask = null;
        }
    }

    /**
     * connectTimeoutRunnable is never set back to null, so after the first connect every call
     * clears the connect handler.
     */
    private void cancelConnectTimer() {
        if (connectHandler != null && connectTimeoutRunnable != null) {
            // 取消連線倒計時
            connectHandler.removeCallbacksAndMessages(null);
        }
    }

    void setMode(int mode){
        this.mode = mode;
    }

    /**
     * Does not touch queueIndex or either timer. With packetQueue set to null, the next
     * writeDataList passes its busy check.
     */
    public void resetState() {
        StickLog.log("=====================================");
        StickLog.log("重新設定設備狀態");
        packetQueue = null;
        busy = false;
        waitingRead = false;
        zcMode = false;
        lastTime = -1;
        StickLog.log("=====================================");
    }

    /**
     * Fetches the target characteristic first. A missing service resets state and reports
     * SENDCOMMAND_UNENABLE before any other check runs.
     */
    public void writeData(UUID charUUID, byte[] dataValue) {

        StickLog.log("=====================================");

        try {
            if (charUUID.toString().equals(encryptCharUuid.toString())) {
                encryptChar = gatt.getService(serviceUuid).getCharacteristic(encryptCharUuid);
            } else {
                writeChar = gatt.getService(serviceUuid).getCharacteristic(writeCharUuid);
            }
        } catch(NullPointerException e) {
            StickLog.log("NullPointerException caught: " + e.getMessage());
            resetState();
            if (clientDelegate != null){
                clientDelegate.onStateChanged(this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_SENDCOMMAND_UNENABLE);
            }
            return;
        }

        // While a read is outstanding the data is only parked; a reply of type 1 or 2 later
        // resends it through the write characteristic.
        if (waitingRead) {
            pendingData = dataValue;
            return;
        }
        if (device == null) {
            return;
        }
        if (gatt == null) {
            return;
        }
        String hexString = StickClient.bytesToHex(dataValue);
        // The log leaves out the first four characters of the hex text.
        StickLog.log("設備 " + name + "寫入資料 " + hexString.substring(4) + "");
        if (charUUID.toString().equals(encryptCharUuid.toString())) {
            encryptChar.setValue(dataValue);
            // The timer starts before the write, so a write that never completes leads to
            // COMMAND_TIMEOUT.
            startCommandTimer();
            gatt.writeCharacteristic(encryptChar);
        } else {
            writeChar.setValue(dataValue);
            startCommandTimer();
            gatt.writeCharacteristic(writeChar);
        }
        pendingData = null;
        if (charUUID.toString().equals(encryptCharUuid.toString())) {
        } else {
            waitingRead = false;
        }
        StickLog.log("=====================================");
    }

    /**
     * Handles every connection, discovery, write and read event and calls back into this
     * StickDevice's fields.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any connection change cancels both pending timeouts.
            cancelCommandTimer();
            cancelConnectTimer();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // CONNECTED is stored here but reported only after services are discovered.
                resetState();
                state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_CONNECTED;
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                // The connection sequence continues in onMtuChanged, which starts service
                // discovery.
                gatt.requestMtu(517);
                StickLog.log("onConnectionStateChange STATE: STATE_CONNECTED");

            } else if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_DISCONNECTED;
                gatt.close();
                StickLog.log("onConnectionStateChange STATE: STATE_DISCONNECTED 133");
                if (clientDelegate != null) {
                    clientDelegate.onStateChanged(StickDevice.this, StickClientConstants.StickDeviceState.STICKDEVICE_STATE_DISCONNECTED);
                }

            } else if (status == BluetoothGatt.GATT_FAILURE && newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_DISCONNECTED;
                StickLog.log("onConnectionStateChange STATE: STICKDEVICE_STATE_DISCONNECTED status is " + status);
                if (clientDelegate != null) {
                    clientDelegate.onStateChanged(StickDevice.this, StickClientConstants.StickDeviceState.STICKDEVICE_STATE_ERROR);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_DISCONNECTED;
                StickLog.log("onConnectionStateChange STATE: STATE_DISCONNECTED newState is " + newState);
                gatt.close();
                if (clientDelegate != null) {
                    clientDelegate.onStateChanged(StickDevice.this, state);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            for (BluetoothGattService gattService : StickDevice.this.gatt.getServices()) {
                if (gattService.getUuid().toString().equals(serviceUuid.toString())) {
                    service = gattService;

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equals(writeCharUuid.toString())) {
                            writeChar = characteristic;

                            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {

                            }
                        } else if (characteristic.getUuid().toString().equals(readCharUuid.toString())) {
                            readChar = characteristic;

                        } else if (characteristic.getUuid().toString().equals(encryptCharUuid.toString())) {
                            encryptChar = characteristic;
                        }
                    }
                }
            }
            state = StickClientConstants.StickDeviceState.STICKDEVICE_STATE_CONNECTED;
            if (clientDelegate != null) {
                clientDelegate.onStateChanged(StickDevice.this, state);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            writeNextDescriptor();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            StickLog.log("=========================================");
            StickLog.log("設備 " + name + "Write 完畢");
            waitingRead = false;

            cancelCommandTimer();

            if (characteristic.getUuid().toString().equals(encryptCharUuid.toString())) {
                StickLog.log( "設備 " + name + "加密沒有read 直接回傳STICKDEVICE_STATE_COMMAND_RES_OK");
                if (clientDelegate != null) {
                    clientDelegate.onStateChanged(StickDevice.this, StickClientConstants.StickDeviceState.STICKDEVICE_STATE_COMMAND_RES_OK);
                }
            } else {
                StickLog.log( "設備 " + name + "寫入完成read 準備read 資料 檢查是否寫入成功");
                readCharacteristicForCheck();
            }
            StickLog.log("=========================================");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            StickLog.log("=========================================");

            // The reply arrived, so the timeout started by readCharacteristicForCheck is dropped.
            cancelCommandTimer();
            waitingRead = false;
            byte[] data = characteristic.getValue();
            if (StickLog.isEnabled()) {
                String hexString = StickClient.bytesToHex(data);
                StickLog.log( "設備 " + name +  "read 回來完成資料 " + hexString.substring(4));
            }

            // Reply layout: byte 1 equal to A5 means success, and byte 0 selects the type.
            // copyOfRange fills ranges that run past the end with zeros but throws when a range
            // starts past it.
            byte[] firstByte = Arrays.copyOfRange(data, 0, 1);
            byte[] secondByte = Arrays.copyOfRange(data, 1, 2);
            String secondHex = StickClient.bytesToHex(secondByte);

            // Only the last branch, for types 8 and above, calls sendNextPacket, so a batch moves
            // past a packet only when its reply lands there.
            if (secondHex.equals("A5")) {
                StickLog.log("設備 " + StickDevice.this.name + "收到A5 回傳 STICKDEVICE_STATE_COMMAND_RES_OK");
                if (clientDelegate != null) {
                    clientDelegate.onStateChanged(StickDevice.this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_COMMAND_RES_OK);
                }

                String firstHex = StickClient.bytesToHex(firstByte);
                // Ends busy without sending the rest of the batch.
                if (firstHex.equals(processGetType(0))) {
                    busy = false;
                } else if (firstHex.equals(processGetType(1)) ||firstHex.equals(processGetType(2))) {
                    busy = false;
                    if (pendingData != null) {
                        writeData(writeCharUuid, pendingData);
                    }
                } else if (firstHex.equals(processGetType(3))) {
                    byte[] value = Arrays.copyOfRange(data, 2, 4);
                    if (clientDelegate != null) {
                        clientDelegate.onValueReceived(StickDevice.this, value);
                    }
                } else if (firstHex.equals(processGetType(4))) {
                    byte[] patternSlot = Arrays.copyOfRange(data, 2, 5);
                    // Little-endian 24-bit value. For example, bytes 01 02 03 give 0x030201, which
                    // is 197121.
                    int patternSlotInt = ((patternSlot[2] & 0xFF) << 16) + ((patternSlot[1] & 0xFF) << 8) + (patternSlot[0] & 0xFF);
                    if (clientDelegate != null) {
                        clientDelegate.onPatternSlotReceived(StickDevice.this, patternSlotInt);
                    }
                } else if (firstHex.equals(processGetType(5))) {
                    // Bytes 2–4 and 5–7 are little-endian 24-bit values, bytes 8–13 hold a 6-byte
                    // MAC address, and bytes 14, 15 and 16 are each passed as an unsigned value.
                    byte[] byte1 = Arrays.copyOfRange(data, 2, 5);
                    int byte1int = ((byte1[2] & 0xFF) << 16) + ((byte1[1] & 0xFF) << 8) + (byte1[0] & 0xFF);
                    byte[] byte2 = Arrays.copyOfRange(data, 5, 8);
                    int byte2int = ((byte2[2] & 0xFF) << 16) + ((byte2[1] & 0xFF) << 8) + (byte2[0] & 0xFF);
                    byte[] macAddress = Arrays.copyOfRange(data, 8, 14);
                    byte[] byte4 = Arrays.copyOfRange(data, 14, 17);
                    int byte4int = byte4[0] & 0xFF;
                    int byte5int = byte4[1] & 0xFF;
                    int byte6int = byte4[2] & 0xFF;
                    if (clientDelegate != null) {
                        clientDelegate.onDeviceInfoReceived(StickDevice.this, macAddress, byte1int, byte2int, byte4int, byte5int, byte6int);
                    }
                } else if (firstHex.equals(processGetType(6))) {
                    // Byte 3 is the status and bytes 4–19 are the 16-byte ID, passed as hex text.
                    byte[] deviceIdBytes = Arrays.copyOfRange(data, 4, 20);
                    byte[] deviceStatusBytes = Arrays.copyOfRange(data, 3, 4);
                    byte deviceStatus = deviceStatusBytes[0];
                    StickDevice.this.deviceStatus = deviceStatus;
                    String deviceID = StickClient.bytesToHex(deviceIdBytes);
                    if (clientDelegate != null) {
                        clientDelegate.onDeviceIdReceived(StickDevice.this, deviceStatus, deviceID);
                    }
                } else if (firstHex.equals(processGetType(7))) {
                    // Passes bytes 4–19 to the listener as they are.
                    byte[] newData = Arrays.copyOfRange(data, 4, 20);
                    if (clientDelegate != null) {
                        clientDelegate.onDataReceived(StickDevice.this, newData);
                    }
                } else {
                    if (firstHex.equals(processGetType(8))) {
                        byte[] voltageRawData = Arrays.copyOfRange(data, 11, 13);
                        byte[] voltageRefData = Arrays.copyOfRange(data, 8, 10);
                        byte[] isChargeData = Arrays.copyOfRange(data, 10, 11);
                        byte[] ascendData = Arrays.copyOfRange(data, 16, 17);
                        byte[] deviceModelData = Arrays.copyOfRange(data, 18, 19);
                        byte[] deviceStatusData = Arrays.copyOfRange(data, 19, 20);
                        // Big-endian signed 16-bit value. For example, bytes 01 2C give 300.
                        short voltageRaw = (short) ((voltageRawData[0] << 8) | (voltageRawData[1] & 0xFF));
                        short voltageRef = (short) ((voltageRefData[0] << 8) | (voltageRefData[1] & 0xFF));
                        byte isCharge = isChargeData[0];
                        byte ascend = ascendData[0];
                        byte deviceModel = deviceModelData[0];
                        StickDevice.this.deviceStatus = deviceStatusData[0];
                        if (zcMode) {
                            zcMode = false;
                            // Adds a generated code packet to the batch and skips the battery
                            // report; sendNextPacket at the end of the branch then writes it.
                            if (deviceModel == 0x02 || deviceModel == 0x03) {
                                byte[] zcCode = processNewZCCode(0);
                                // packetQueue is the same list object the caller passed to
                                // writeDataList, so the generated code is appended to the caller's
                                // list and sent by sendNextPacket below.
                                packetQueue.add(zcCode);
                            }
                        } else {
                            // For example, raw 1200 and ref 1000 give 3.948 V. A ref of 0 gives
                            // infinity or NaN, and the discharging curve maps both to 100 percent.
                            double voltageRound = (double) voltageRaw * 3.29 / voltageRef;

                            System.out.println(voltageRound);

                            double percent = 0;

                            // isCharge 0 uses a piecewise curve. With 3.948 V, the linear piece
                            // gives 1.469 × 3.948 − 4.989 ≈ 0.81, which becomes 81 percent.
                            if (isCharge == 0) {
                                if (voltageRound < 3.34) {
                                    percent = 0.01;
                                } else if (voltageRound < 3.426) {
                                    percent = (0.113 * Math.pow(voltageRound, 2) - 0.3732 * voltageRound + 0.0000001);
                                } else if (voltageRound < 3.957) {
                                    percent = (1.469 * voltageRound - 4.989);
                                } else if (voltageRound < 4.06) {
                                    percent = (0 - 3.2858 * Math.pow(voltageRound, 3) + 26.641 * Math.pow(voltageRound, 2) - 53.757 * voltageRound + 0.00000002);
                                } else {
                                    percent = 1;
                                }
                            } else if (isCharge == 1) {
                                if (voltageRound < 3.53) {
                                    percent = 0.01;
                                } else {
                                    percent = (1.5932 * voltageRound - 5.61);
                                }
                            } else if (isCharge == 3) {
                                percent = 1;
                            }

                            // The cast truncates, and the result is clamped to 1–100, so a
                            // reported battery level is never 0.
                            int percentInt = (int) (percent * 100);
                            if (percentInt > 100) {
                                percentInt = 100;
                            }
                            if (percentInt < 1) {
                                percentInt = 1;
                            }

                            if (clientDelegate != null) {
                                clientDelegate.onBatteryReceived(StickDevice.this,percentInt,isCharge,ascend);
                            }
                            // Returns before sendNextPacket, so a battery reply does not move the
                            // batch forward.
                            return;
                        }
                    } else if (firstHex.equals(processGetType(9)) || firstHex.equals(processGetType(10))) {
                    } else {
                        // A reply accepted by processCheck is not parsed, and the batch moves on
                        // to the next packet.
                        if (processCheck(data)) {

                        } else if (processCheck2(data)) {

                            // For example, a first byte of 0x52 gives chunk 2. Bytes at 0x80 or
                            // above are negative because Java bytes are signed.
                            int chunkIndex = firstByte[0] - 0x50;
                            byte[] chunkBytes = Arrays.copyOfRange(data, 4, 20);
                            String hexString = StickClient.bytesToHex(chunkBytes);

                            // Chunk 0 restarts the buffer and both counters.
                            if (chunkIndex == 0) {
                                lastResponse = hexString;
                                String chunk = hexString;
                                // A chunk that contains this fixed marker is stored as 32 zero
                                // characters, which sendNextPacket later removes from buffers
                                // longer than 32 characters.
                                if (lastResponse.contains("F9578D61AB8F94B555301ECA60155754")) {
                                    chunk = "00000000000000000000000000000000";
                                }
                                zcCodeBuffer = chunk;
                                repeatCount = 0;
                                packetCount = 0;
                            } else if (hexString.contains(lastResponse)) {
                                if (repeatCount < 2) {
                                    lastResponse = hexString;
                                    repeatCount++;
                                } else {
                                    queueIndex = packetQueue.size() + 1;
                                }
                            } else {
                                lastResponse = hexString;
                                String chunk = lastResponse;
                                if (lastResponse.contains("F9578D61AB8F94B555301ECA60155754")) {
                                    chunk = "00000000000000000000000000000000";
                                }
                                zcCodeBuffer += chunk;
                                packetCount++;
                            }
                            StickLog.log("=========================================");
                        } else {
                            // An unrecognized reply returns without reporting anything or moving
                            // the batch forward.
                            return;
                        }
                    }
                    sendNextPacket();
                }
            } else {
                // clear() also empties the list the caller handed to writeDataList.
                if(queueIndex>0){
                    // Setting queueIndex to 0 also lets the next writeDataList pass its busy
                    // check.
                    queueIndex = 0;
                    if (packetQueue != null) {
                        packetQueue.clear();
                    }
                }
                // Runs for every non-A5 reply, whether or not a batch was in progress.
                resetState();
                StickLog.log( "設備 " + name + "不是A5 回傳 STICKDEVICE_STATE_COMMAND_RES_ERROR");
                if (clientDelegate != null) {
                    clientDelegate.onStateChanged(StickDevice.this,StickClientConstants.StickDeviceState.STICKDEVICE_STATE_COMMAND_RES_ERROR);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Runs whatever the MTU status, so discovery follows even a rejected MTU request.
            gatt.discoverServices();
        }
    };

}
