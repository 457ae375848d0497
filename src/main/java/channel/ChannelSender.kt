package channel

import android.content.Context
import jc.c_2

/** Sends messages to the Dart side of the Flutter activity, on the given channel. */
class ChannelSender(val channel: Int) {
    fun send(context: Context, message: String) {
        (context as c_2).dartMessages.add(message)
    }
}
