package app.verify

import app.dispatch.AdvertiseRunnable
import com.cynerex.StickClient.StickClient
import service.ServiceLocator

/** Plays one frame of a show (hex): kinds 0 and 1 advertise it with that mode, kind 2 sends it to the sticks. */
class YoutubePlayTask(val str: String, val kind: Int) : Runnable {
    override fun run() {
        val bytes = StickClient.hexToBytes(str)
        if (kind == 2) {
            ServiceLocator.getInstance().stickClient().setRGBWithData(bytes)
        } else {
            AdvertiseRunnable.advertise(byteArrayOf(kind.toByte()) + bytes)
        }
    }
}
