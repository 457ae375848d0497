/*
 * Connects a Flutter UI to a stick client. onMethodCall takes named calls from Dart and drives
 * scanning, connecting, color output, zone codes, BLE advertising and AES helpers, answering each
 * call through its MethodChannel.Result. Events travel the other way: the client calls the
 * StickCallback and StickDeviceListener methods here, which format them as prefixed JSON-like
 * strings and push them over channel or debugChannel. Every use reaches the client through
 * ServiceLocator.getInstance(); this activity attaches itself to the client in startScan and
 * connect and detaches in onDestroy. The sticks field joins both directions, since scan reports
 * replace it and connect and getStickList read it.
 */
package com.galbetra.stick

import advertising.AdvertiseController
import android.Manifest
import android.app.PendingIntent
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.dispatch.AdvertiseRunnable
import app.verify.ColorCoroutine
import app.verify.YoutubePlayTask
import com.cynerex.StickClient.StickDevice
import com.cynerex.StickClient.StickClient
import callback.StickCallback
import callback.StickDeviceListener
import channel.ChannelSender
import com.cynerex.lumicrypt.AES
import common.StickClientConstants.ClientState
import common.StickClientConstants.StickDeviceState
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import service.ServiceLocator
import state.DeviceStateNames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity: FlutterActivity(), MethodCallHandler, StickCallback, StickDeviceListener {

    /**
     * Request code passed to every requestPermissions call in onCreate.
     */
    private val REQUEST_CODE: Int = 102

    /**
     * Latest device list from a scan report. connect looks names up here and getStickList
     * serializes it, so both see only what reportSticks last stored.
     */
    private var sticks = ArrayList<StickDevice>()
    /**
     * Set by setMode and read by playYoutubeWidthADV to choose the task argument.
     */
    private var mode = "solo"
    /**
     * Key for every AES encrypt and decrypt call below. It is decoded with StickClient.hexToBytes
     * on each use.
     */
    private val key = ""
    /**
     * Carries scan lists, battery and zone-code messages. debugChannel carries client state,
     * errors and raw device data.
     */
    private var channel: ChannelSender = ChannelSender(17)
    public var debugChannel: ChannelSender = ChannelSender(17)
    private val pendingResult = ArrayList<Any>()
    private var selectDevice: StickDevice? = null
    private var setZoneCode = false

    /**
     * Sets this activity as the client's listener and activity before the scan starts, so
     * callbacks raised by the scan have a target. The scanOnce call uses it too.
     */
    fun startScan() {
        Log.v("","startScan")
        ServiceLocator.getInstance().stickClient().listener = this;
        ServiceLocator.getInstance().stickClient().setActivity(this);
        ServiceLocator.getInstance().stickClient().startScan()
    }

    fun debugPrint(){
        System.out.print("??")
    }

    /**
     * Stores the list and sends it as "stick:" followed by a JSON array. The item counter puts a
     * comma before every entry but the first. Two sticks give
     * stick:[{"name":"A","state":"…","rssi":-60},{…}], and an empty list gives stick:[].
     */
    fun reportSticks(sticks: ArrayList<StickDevice>) {
        this.sticks = sticks
        var sb = StringBuilder("[")
        var item = 0
        for (s in sticks) {
            if (item > 0) {
                sb.append(',')
            }
            val name: String = s.name.toString()
            val stateName: String = DeviceStateNames.stateName(s.state)
            val rssi: Int =  s.rssi
            val i: String = "{\"name\":\"" + name + "\",\"state\":\"" + stateName + "\",\"rssi\":" + rssi.toString() + "}"
            sb.append(i)
            item += 1
        }
        sb.append("]")
        channel.send(this,"stick:" + sb.toString())
    }

    /**
     * Splits an ARGB int into red, green and blue and sends one frame per target device, and sends
     * nothing when no device is connected. For example, 0xFF336699 gives red 51, green 102 and
     * blue 153. toByte turns 153 into -103, which keeps the same bit pattern.
     */
    fun sendColor(color: Int, anim: Int, brightness: Int) {
        if (ServiceLocator.getInstance().stickClient().connectedDevices.size == 0) return

        var red: Int = Color.red(color)
        val green: Int = Color.green(color)
        val blue: Int = Color.blue(color)
        var data: ByteArray = byteArrayOf()
        var filter: Array<String> = arrayOf("","","","","")
        val client = ServiceLocator.getInstance().stickClient()
        Log.v("StickClient", "currentControlIndex index " + client.controlIndex)
        // controlIndex -1 targets all devices. The loop sets controlIndex to each index before
        // that device's send and restores -1 afterwards, so later calls still see the all-devices
        // setting.
        if (client.controlIndex == -1) {
            val num: Int = ServiceLocator.getInstance().stickClient().connectedDevices.size
            for (i in 0..(num-1)) {
                ServiceLocator.getInstance().stickClient().controlIndex = i
                val name: String? = ServiceLocator.getInstance().stickClient().connectedDevices[i].name
                var isSolo: Boolean = false
                // The prefix match picks the frame format for this device name. name!! throws if a
                // connected device has no name.
                for (s in filter) {
                    if (name!!.startsWith(s)) {
                        isSolo = true
                        break
                    }
                }
                if (isSolo) {
                    StickClient.hexToBytes("")
                    // Encrypted format is 16 bytes: red, green, blue, the byte decoded from "FF",
                    // then anim before brightness, with the rest left zero. The block goes through
                    // AES.getInstance().encrypt before sendEncryptShowData.
                    data = ByteArray(16)
                    data[0] = (red).toByte()
                    data[1] = (green).toByte()
                    data[2] = (blue).toByte()
                    data[3] = StickClient.hexToBytes("FF")[0]
                    data[4] = (anim).toByte()
                    data[5] = (brightness).toByte()
                    val encrypt = AES.getInstance().encrypt(data,StickClient.hexToBytes(key))
                    ServiceLocator.getInstance().stickClient().sendEncryptShowData(encrypt)
                } else {
                    // Plain format is 10 bytes with the same first four, but brightness comes
                    // before anim. The last four bytes stay zero and it is sent unencrypted via
                    // setRGBWithData.
                    data = byteArrayOf(0,0,0,0,0,0,0,0,0,0)
                    data[0] = (red).toByte()
                    data[1] = (green).toByte()
                    data[2] = (blue).toByte()
                    data[3] = StickClient.hexToBytes("FF")[0]
                    data[4] = (brightness).toByte()
                    data[5] = (anim).toByte()
                    ServiceLocator.getInstance().stickClient().setRGBWithData(data)
                }
            }
            ServiceLocator.getInstance().stickClient().controlIndex = -1
        } else {
            Log.v("StickClient", "currentControlIndex index " + client.controlIndex)
            // Single-device path: controlIndex is used directly as an index into connectedDevices,
            // so it must be valid here.
            val name: String? =  ServiceLocator.getInstance().stickClient().connectedDevices[client.controlIndex].name
            var isSolo: Boolean = false
            for (s in filter) {
                if (name!!.startsWith(s)) {
                    isSolo = true
                    break
                }
            }
            if (isSolo) {
                StickClient.hexToBytes("")
                data = ByteArray(16)
                data[0] = (red).toByte()
                data[1] = (green).toByte()
                data[2] = (blue).toByte()
                data[3] = StickClient.hexToBytes("FF")[0]
                data[4] = (anim).toByte()
                data[5] = (brightness).toByte()
                val encrypt = AES.getInstance().encrypt(data,StickClient.hexToBytes(key))
                ServiceLocator.getInstance().stickClient().sendEncryptShowData(encrypt)
            } else {
                data = byteArrayOf(0,0,0,0,0,0,0,0,0,0)
                data[0] = (red).toByte()
                data[1] = (green).toByte()
                data[2] = (blue).toByte()
                data[3] = StickClient.hexToBytes("FF")[0]
                data[4] = (brightness).toByte()
                data[5] = (anim).toByte()
                ServiceLocator.getInstance().stickClient().setRGBWithData(data)
            }
        }
    }

    /**
     * Permission and BLE checks run only when the package name does not end in "stick.china".
     * pendingResult is cleared on every create.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!packageName.endsWith("stick.china")) {
            val curBuildVersion: Int = Build.VERSION.SDK_INT
            // Every request depends on fine location being missing. If it is already granted, no
            // Bluetooth or notification permission is requested here.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=  PackageManager.PERMISSION_GRANTED) {
                if (curBuildVersion >= Build.VERSION_CODES.S) { // android 12 申请android.permission.BLUETOOTH_SCAN
                    if (curBuildVersion >= Build.VERSION_CODES.TIRAMISU) { // android 13 申请android.permission.POST_NOTIFICATIONS
                        val arr = arrayOf<String>(
                            "android.permission.POST_NOTIFICATIONS",
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            "android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_ADVERTISE",  "android.permission.BLUETOOTH_CONNECT")
                        requestPermissions(arr, REQUEST_CODE)
                    } else {
                        val arr = arrayOf<String>(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            "android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_ADVERTISE",  "android.permission.BLUETOOTH_CONNECT")
                        requestPermissions(arr, REQUEST_CODE)
                    }
                } else { // android 12以下只申请ACCESS_FIN 位置
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE)
                }
            }
            // Without Bluetooth LE the activity shows a toast and finishes. finish() does not
            // return early, so pendingResult.clear still runs.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "Not support Bluetooth", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        pendingResult.clear()
    }

    /**
     * Stops scanning and removes the listener and activity from the client, so the client holds no
     * reference to this activity once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        ServiceLocator.getInstance().stickClient().stopScan()
        ServiceLocator.getInstance().stickClient().listener = null
        ServiceLocator.getInstance().stickClient().clearActivity()
    }

    /**
     * Dispatches on call.method, and each branch that returns normally answers result once.
     * Missing or mistyped arguments are mostly answered with success("Parameters Error") or
     * success(false) rather than result.error, so Dart must inspect the returned value. Unknown
     * methods get false.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments

        when(call.method) {
            "setMode" -> {
                val color = args as? String
                if(color == null) {
                    result.success(("Parameters Error"))
                    return
                }
                mode = color
                result.success("")
            }
            "setZoneCode" -> {
                // Expects [hexCode, deviceName]. For each connected device with that name, the
                // decoded code goes to setZCCodeWithData only when its length is a whole number of
                // 16-byte blocks, up to 1168 bytes (73 blocks). So 32 bytes is sent, while 40 or
                // 1184 bytes is skipped.
                var dataList = args as? List<String>
                if(dataList != null && dataList.size >= 2) {
                    var isSet: Boolean = false
                    for (device in ServiceLocator.getInstance().stickClient().connectedDevices) {
                        if (device.name == dataList[1]) {
                            setZoneCode = true
                            val bs = StickClient.hexToBytes(dataList[0])
                            val client = ServiceLocator.getInstance().stickClient()
                            ServiceLocator.log()
                            ServiceLocator.log()
                            if (client.connectedDevices.isEmpty()) {
                                ServiceLocator.log()
                                ServiceLocator.log()
                            } else if (bs.size % 16 == 0 && bs.size <= 1168) {
                                ServiceLocator.log()
                                client.setZCCodeWithData(bs)
                            } else {
                                ServiceLocator.log()
                                ServiceLocator.log()
                            }
                            // isSet only records that a device name matched. It is true even when
                            // the length check kept the code from being sent.
                            isSet = true
                        }
                    }
                    result.success(isSet)
                } else {
                    result.success(false)
                }
            }
            "getZoneCode" -> {
                // Asks the client for the zone code only when a device is connected, and answers
                // with an empty string at once. The result never carries the code itself.
                val client = ServiceLocator.getInstance().stickClient()
                ServiceLocator.log()
                ServiceLocator.log()
                if (client.connectedDevices.isEmpty()) {
                    ServiceLocator.log()
                    ServiceLocator.log()
                } else {
                    ServiceLocator.log()
                    client.getZCCode()
                }
                result.success("")
            }
            "advColor" -> {
                val color = args as? String
                if(color == null) {
                    result.success(("Parameters Error"))
                    return
                }
                // The AdvertiseRunnable is posted to the main looper, so the result below is sent
                // before the advertising work runs.
                Handler(Looper.getMainLooper()).post(
                    AdvertiseRunnable(
                        7,
                        color, this
                    )
                )
                result.success("")
            }
            "startScan"->{
                startScan()
                result.success("")
            }
            "startADV"->{
                // Starts legacy, scannable advertising at high power and medium interval unless
                // the controller already reports advertising. isAdvertising becomes true only when
                // an advertiser exists, so a missing advertiser leaves a later call free to try
                // again.
                val controller = ServiceLocator.getInstance().advertiseController()
                if (!controller.isAdvertising) {
                    val advertiser = controller.advertiser
                    controller.isAdvertising = advertiser != null
                    if (advertiser != null) {
                        val data = AdvertiseController.buildAdvertiseData(controller.advertiseData)
                        val builder = AdvertisingSetParameters.Builder()
                        builder.setLegacyMode(true)
                        builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                        builder.setScannable(true)
                        builder.setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
                        // The previous set reference is cleared before a new one starts. The three
                        // nulls are the scan response and the periodic parameters and data, so
                        // neither is configured.
                        controller.advertisingSet = null
                        advertiser
                            .startAdvertisingSet(builder.build(), data, null, null, null, controller.callback)
                    }
                }
                result.success("")
            }
            "scanOnce"->{
                // Behaves exactly like the startScan call.
                startScan()
                result.success("")
            }
            "stopScan"->{
                Log.v("","stopScan")
                ServiceLocator.getInstance().stickClient().stopScan()
                result.success("")
            }
            "setBrightness"->{
                result.success(("no impletement yet"))
            }
            "setHueSaturation"->{
                result.success(("no impletement yet"))
            }
            "getBatteryPower"->{
                // Answers true whether or not a power request was sent.
                if (ServiceLocator.getInstance().stickClient().connectedDevices.size > 0) {
                    ServiceLocator.getInstance().stickClient().sendPowerData()
                }
                result.success(true)
            }
            "connect"->{
                // Looks the name up in sticks, the last scan report, not in connectedDevices. An
                // unknown name sets selectDevice to null and still answers an empty string.
                val deviceName = args as String?
                if(deviceName == null) {
                    result.success(("Parameters Error"))
                    return
                }
                var selectedDevice: StickDevice? = null
                for (s in sticks) if (s.name.equals(deviceName)) {
                    selectedDevice = s
                    break
                }

                this.selectDevice = selectedDevice

                if (selectedDevice != null) {
                    ServiceLocator.getInstance().stickClient().setActivity(this);
                    ServiceLocator.getInstance().stickClient().connectDevice(selectedDevice);

                    // Only devices already in connectedDevices when connectDevice returns get this
                    // activity as deviceListener.
                    for (d in ServiceLocator.getInstance().stickClient().connectedDevices) {
                        d.deviceListener = this;
                    }
                }
                result.success(("")) ;
            }
            "disConnect", "disConnectAll" -> {
                // Both method names disconnect every connected device, and the argument is
                // ignored.
                pendingResult.clear()
                val client = ServiceLocator.getInstance().stickClient()
                ServiceLocator.log()
                val devices = client.connectedDevices
                for (device in devices) {
                    // A device is torn down only if it is not already disconnected, the client
                    // still has a listener, and it has both a gatt and a device. disconnect comes
                    // before close, the gatt reference is dropped, and the state is set before the
                    // delegate hears DISCONNECTED_BYUSER.
                    if (device.state != StickDeviceState.STICKDEVICE_STATE_DISCONNECTED && client.listener != null) {
                        ServiceLocator.log()
                        val gatt = device.gatt
                        if (gatt != null && device.device != null) {
                            gatt.disconnect()
                            gatt.close()
                            device.gatt = null
                            device.state = StickDeviceState.STICKDEVICE_STATE_DISCONNECTED
                            ServiceLocator.log()
                            ServiceLocator.log()
                            val stateClient = device.clientDelegate
                            if (stateClient != null) {
                                stateClient.onStateChanged(device, StickDeviceState.STICKDEVICE_STATE_DISCONNECTED_BYUSER)
                            }
                        }
                    }
                    ServiceLocator.log()
                    ServiceLocator.log()
                }
                // The list is cleared after the loop rather than inside it, so iteration never
                // sees it change. controlIndex returns to -1 because no index remains valid.
                client.controlIndex = -1
                devices.clear()
                ServiceLocator.log()
                ServiceLocator.log()
                result.success(("")) ;

            }
            "getStickList"->{
                // Builds the same JSON array as reportSticks, but without the "stick:" prefix.
                // Adding a comma whenever items already holds text has the same effect as adding
                // one before every entry but the first.
                var json: String = "";
                var sb = StringBuilder("[")
                val items = StringBuilder()
                for (i in sticks.indices) {
                    if (items.toString() != "") {
                        items.append(",")
                    }
                    items.append("{\"name\":\"");
                    items.append(sticks[i].name);
                    items.append("\",\"state\":\"");
                    items.append(DeviceStateNames.stateName(sticks[i].state));
                    items.append("\",\"rssi\":");
                    items.append(sticks[i].rssi);
                    items.append("}");
                }
                sb.append(items)
                sb.append("]")
                json = sb.toString()

                result.success((json))
            }
            "getConnectedDeviceList"->{
                // Serializes connectedDevices in the same shape, so Dart can parse both lists the
                // same way.
                var sb = StringBuilder("[")
                var index = 0
                for (s in ServiceLocator.getInstance().stickClient().connectedDevices) {
                    if (index > 0) {
                        sb.append(',')
                    }
                    val name: String = s.name.toString()
                    val stateName: String = DeviceStateNames.stateName(s.state)
                    val rssi: Int = s.rssi
                    val i: String =
                        "{\"name\":\"" + name + "\",\"state\":\"" + stateName + "\",\"rssi\":" + rssi.toString() + "}"
                    sb.append(i)
                    index += 1
                }
                sb.append("]")
                val json = sb.toString()
                result.success(json)
            }
            "setControlDevice"->{
                // Finds the connected device by name and then its index by Bluetooth address. On a
                // match controlIndex becomes that index; otherwise it keeps its earlier value.
                val deviceName = args as String?
                if(deviceName == null) {
                    result.success(("Parameters Error"))
                    return
                }
                var selectDevice: StickDevice? = null
                for (d in ServiceLocator.getInstance().stickClient().connectedDevices) {
                    if (d.name == deviceName) {
                        selectDevice = d
                        break
                    }
                }
                var client = ServiceLocator.getInstance().stickClient()
                var devices : ArrayList<StickDevice> = client.connectedDevices
                for (i in 0..(devices.size-1)) {
                    if (selectDevice?.device?.address == devices[i].device!!.address) {
                        client.controlIndex = i
                        Log.v("StickClient", "select index " + client.controlIndex)
                        break
                    }
                }
                result.success(("")) ;
            }
            "controlDeviceSelect"->{
                // sendColor later indexes connectedDevices with this value directly, so callers
                // must pass -1 or a valid index.
                val index = args as Int?
                if(index == null) {
                    result.success(("Parameters Error"))
                    return
                }
                ServiceLocator.getInstance().stickClient().controlIndex = index
                result.success("")
            }
            "setControlALL"->{
                // With no device connected, controlIndex is left as it is.
                if (ServiceLocator.getInstance().stickClient().connectedDevices.size > 0) {
                    ServiceLocator.getInstance().stickClient().controlIndex = -1
                }
                result.success("")
            }
            "setColorString" -> {
                var color = args as? String
                if(color == null) {
                    result.success((false))
                    return
                }
                var parseColor: Int
                // An 8-character string is read as alpha plus RGB, and its first two characters
                // are dropped, so "80FF0000" becomes "#FF0000". sendColor then runs with anim 0
                // and brightness 0.
                if (color.length == 8) {
                    color = color.substring(2)
                }
                parseColor = Color.parseColor("#$color")
                sendColor(parseColor, 0, 0)
                result.success("")
            }

            "setColorStringWithModeAndFreq" -> {
                // Expects [color, mode, frequency?]. A non-Int mode, or a missing or non-Int
                // frequency, falls back to 0.
                var dataList = args as? List<Any?>
                if(dataList != null && dataList.size >= 2) {
                    try {
                        val color = dataList[0] as? String
                        // This local mode shadows the mode field, which stays unchanged.
                        val mode = dataList[1] as? Int ?: 0
                        val frequency = dataList.getOrNull(2) as? Int ?: 0
                        if (color == null) {
                            result.error("PARAMETERS_ERROR", "Color string is missing", null)
                            return
                        }
                        // ColorCoroutine runs in a new scope on Dispatchers.Default, so success is
                        // sent before any color work happens.
                        CoroutineScope(Dispatchers.Default).launch(
                            block = ColorCoroutine(this, color, mode, frequency)
                        )
                        result.success("")
                    } catch (e: Exception) {
                        result.error("TYPE_ERROR", "Type casting failed: ${e.message}", null)
                    }
                } else {
                    result.success(false)
                }
            }
            "playYoutubeWidthADV" -> {
                val str = args as? String
                if(str == null) {
                    result.success(("Parameters Error"))
                    return
                }
                System.out.print(mode)
                // The task argument is 0 in "funfest" mode and 1 in any other mode;
                // playYoutubeWidthStick passes 2.
                if (mode.equals("funfest")) {
                    Handler(Looper.getMainLooper()).post(YoutubePlayTask(str, 0))
                } else {
                    Handler(Looper.getMainLooper()).post(YoutubePlayTask(str, 1))
                }
                result.success("")
            }
            "playYoutubeWidthStick" -> {
                val str = args as? String
                if(str == null) {
                    result.success(("Parameters Error"))
                    return
                }
                Handler(Looper.getMainLooper()).post(YoutubePlayTask(str, 2))
                result.success("")
            }
            "setEncryptShowData" -> {
                val str = args as? String
                if(str == null) {
                    result.success(("Parameters Error"))
                    return
                }
                // The hex is decoded and written as is, without the AES step that sendColor
                // applies before sendEncryptShowData.
                ServiceLocator.getInstance().stickClient().sendEncryptShowDataToWriteCharacteristic(StickClient.hexToBytes(str))
                result.success("")
            }
            "decryptNew" -> {
                val str = args as? String
                if(str == null) {
                    result.success(("Parameters Error"))
                    return
                }
                // Decodes the hex, decrypts it with key and answers the plaintext as hex.
                var deData = StickClient.bytesToHex(AES.getInstance().decrypt(StickClient.hexToBytes(str),StickClient.hexToBytes(key)))
                result.success(deData)
            }
            "decrypt" -> {
                val str = args as? String
                if(str == null) {
                    result.success(("Parameters Error"))
                    return
                }
                // Input alternates hex ciphertext lines with lines that are copied through; after
                // splitting on CRLF, even indices hold ciphertext. For "C1\r\nL1\r\n" the parts
                // are ["C1","L1",""]. C1 becomes a decimal string, L1 is copied, and the empty
                // third part ends the loop, giving "<dec>\r\nL1\r\n".
                val a: List<String> = str.split("\r\n")
                var sb = StringBuilder()
                for(i in 0..(a.size-1)) {
                    if(i%2 == 0) {
                        if(a[i].equals("")) break
                        var deEncrData = AES.getInstance().decrypt(StickClient.hexToBytes(a[i]),StickClient.hexToBytes(key))
                        val hexData = StickClient.bytesToHex(deEncrData)
                        // dec stays "0" when the hex cannot be parsed, so every ciphertext line
                        // still yields one output line.
                        var dec = "0"
                        try {
                            val uppercase: String = hexData.uppercase()
                            val a: String = uppercase.split("")[0]
                            dec = a.toInt(16).toString()
                        } catch (e: Exception) {
                        }
                        sb.append(dec + "\r\n")
                    } else {
                        sb.append(a[i] + "\r\n")
                    }
                }
                result.success(sb.toString())
            }
            "" -> {
                // Stops the advertising set started by startADV when the controller reports
                // advertising. The flag is cleared first, even when no advertiser is available.
                val controller = ServiceLocator.getInstance().advertiseController()
                if (controller.isAdvertising) {
                    controller.isAdvertising = false
                    val advertiser = controller.advertiser
                    if (advertiser != null) {
                        advertiser.stopAdvertisingSet(controller.callback)
                    }
                }
                result.success(("") )
            }
            else -> {
                result.success((false))
                return
            }
        }
    }

    /**
     * Foreground NFC dispatch is turned off as the activity leaves the foreground, and onResume
     * turns it back on.
     */
    override fun onPause() {
        super.onPause()
        val adapter = NfcAdapter.getDefaultAdapter(this)
        if(adapter != null) {
            adapter.disableForegroundDispatch(this)
        }
    }

    override fun onResume() {
        super.onResume()
        val adapter = NfcAdapter.getDefaultAdapter(this)
        // The SINGLE_TOP intent sends tag discoveries to this running activity rather than a new
        // instance. FLAG_IMMUTABLE sets the mutability that Android 12 and later require for a
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this,0,
            Intent(this,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE);
        if(adapter != null) {
            // Null intent filters and tech lists ask for every discovered tag.
            adapter.enableForegroundDispatch(this, pendingIntent, null, null)
        }
    }

    override fun onClientStateChanged(state: ClientState) {
        // Client state goes to debugChannel as client:"NAME", using the enum constant's name.
        debugChannel.send(this, "client:\"" + state.name + "\"")
    }

    override fun onDevicesUpdated(devices: ArrayList<StickDevice>) {
        // Replaces sticks with the new list and forwards it to Dart.
        reportSticks(devices)
    }

    override fun onDeviceStateChanged(device: StickDevice, state: StickDeviceState) {
        // Resends the stored sticks list; the device and state arguments are not used in the
        // message.
        reportSticks(sticks)
    }

    override fun onDeviceValues(device: StickDevice, percent: Int, charging: Int, ascend: Int) {
        // Sends a battery report on channel; ascend is left out of the message.
        channel.send(this, "battery:{\"name\":\"" + device.name + "\",\"power\":" + percent + ",\"charging\":" + charging + "}")
    }

    override fun onDeviceMessage(device: StickDevice, count: Int, code: String) {
        // A zone code reported by a device goes out on channel as zoneCode:{name, code}.
        channel.send(this, "zoneCode:{\"name\":\"" + device.name + "\",\"code\":\"" + code + "\"}")
    }

    override fun onCommandError(device: StickDevice, state: StickDeviceState) {
        // This and the callbacks after it forward errors and raw values to debugChannel, each with
        // its own prefix, with byte arrays rendered by StickClient.bytesToHex.
        debugChannel.send(this, "error:{\"name\":\"" + device.name + "\",\"state\":\"" + DeviceStateNames.stateName(state) + "\"}")
    }

    override fun onDeviceDataValues(device: StickDevice, mac: ByteArray, first: Int, second: Int, third: Int, fourth: Int, fifth: Int) {
        debugChannel.send(this, "info:{\"name\":\"" + device.name + "\",\"mac\":\"" + StickClient.bytesToHex(mac) + "\",\"values\":[" + first + "," + second + "," + third + "," + fourth + "," + fifth + "]}")
    }

    override fun onDeviceValue(device: StickDevice, slot: Int) {
        debugChannel.send(this, "patternSlot:{\"name\":\"" + device.name + "\",\"slot\":" + slot + "}")
    }

    override fun onDeviceNotice(device: StickDevice, status: Int, id: String) {
        debugChannel.send(this, "deviceId:{\"name\":\"" + device.name + "\",\"status\":" + status + ",\"id\":\"" + id + "\"}")
    }

    override fun onDeviceResponse(device: StickDevice, value: ByteArray) {
        debugChannel.send(this, "value:{\"name\":\"" + device.name + "\",\"data\":\"" + StickClient.bytesToHex(value) + "\"}")
    }

    override fun onDeviceDataReceived(device: StickDevice, data: ByteArray) {
        debugChannel.send(this, "data:{\"name\":\"" + device.name + "\",\"data\":\"" + StickClient.bytesToHex(data) + "\"}")
    }

    companion object {
        const val ZERO = 0
    }
}
