package channel

import android.content.Context
import io.flutter.embedding.android.FlutterActivity

/** Sends messages to the Dart side of the Flutter activity, on the given channel. */
class ChannelSender(val channel: Int) {
    fun send(context: Context, message: String) {
        (context as FlutterActivity).dartMessages.add(message)
    }
}
