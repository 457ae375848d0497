package state

import common.StickClientConstants.StickDeviceState

/** The names the Dart side knows the stick states by. */
object DeviceStateNames {
    @JvmStatic
    fun stateName(state: StickDeviceState?): String =
        state?.name?.removePrefix("STICKDEVICE_STATE_")?.lowercase() ?: "idle"
}
