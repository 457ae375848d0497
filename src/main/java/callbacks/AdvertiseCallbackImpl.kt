package callbacks

import advertising.AdvertiseController
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback

/** Keeps the advertising set that runs in the controller, and drops it when it stops. */
class AdvertiseCallbackImpl(private val controller: AdvertiseController) : AdvertisingSetCallback() {
    override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
        controller.advertisingSet = advertisingSet
    }

    override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
        controller.advertisingSet = null
    }
}
