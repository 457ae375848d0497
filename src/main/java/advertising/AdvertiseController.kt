package advertising

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid
import callbacks.AdvertiseCallbackImpl

/** The app's BLE advertising: what it advertises and the set that runs it. */
class AdvertiseController {
    var isAdvertising = false
    val advertiser: BluetoothLeAdvertiser?
        get() = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeAdvertiser
    var advertiseData: ByteArray? = null
    val callback = AdvertiseCallbackImpl(this)
    var advertisingSet: AdvertisingSet? = null

    companion object {
        /** The sticks' service, whose service data carries the payload. */
        private val SERVICE = ParcelUuid.fromString("00007610-0000-1000-8000-00805f9b34fb")

        /** Legacy advertising takes 31 bytes: 4 of them go to the service data's header. */
        private const val MAX_PAYLOAD = 27

        @JvmStatic
        fun buildAdvertiseData(bytes: ByteArray?): AdvertiseData {
            val payload = bytes ?: ByteArray(0)
            return AdvertiseData.Builder()
                .addServiceData(SERVICE, payload.copyOf(minOf(payload.size, MAX_PAYLOAD)))
                .build()
        }
    }
}
