package app.dispatch

import advertising.AdvertiseController
import android.graphics.Color
import com.cynerex.StickClient.StickClient
import com.galbetra.stick.MainActivity
import service.ServiceLocator

/** Advertises a colour (RRGGBB or AARRGGBB) with a show mode: the payload is mode, red, green, blue. */
class AdvertiseRunnable(val mode: Int, val color: String, val activity: MainActivity) : Runnable {
    override fun run() {
        val rgb = Color.parseColor("#" + if (color.length == 8) color.substring(2) else color)
        val payload = byteArrayOf(mode.toByte(), Color.red(rgb).toByte(), Color.green(rgb).toByte(), Color.blue(rgb).toByte())
        advertise(payload)
        activity.debugChannel.send(activity, "adv:" + StickClient.bytesToHex(payload))
    }

    companion object {
        /** Stores the payload for startADV and hands it to the advertising set that runs, if one does. */
        @JvmStatic
        fun advertise(payload: ByteArray) {
            val controller = ServiceLocator.getInstance().advertiseController()
            controller.advertiseData = payload
            controller.advertisingSet?.setAdvertisingData(AdvertiseController.buildAdvertiseData(payload))
        }
    }
}
