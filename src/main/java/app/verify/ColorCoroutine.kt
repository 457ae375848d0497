package app.verify

import android.graphics.Color
import com.galbetra.stick.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Sends a colour (RRGGBB or AARRGGBB) with a mode and frequency to the sticks, off the main thread. */
class ColorCoroutine(
    val activity: MainActivity,
    val color: String,
    val mode: Int,
    val frequency: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.sendColor(Color.parseColor("#" + if (color.length == 8) color.substring(2) else color), mode, frequency)
    }
}
