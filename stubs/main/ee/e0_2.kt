/* Stand-in for the coroutine dispatchers under their shrunk name: hands on to kotlinx-coroutines-core. */
package ee

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object e0_2 {
    /** Dispatchers.Default: off the main thread. */
    @JvmField
    val a: CoroutineDispatcher = Dispatchers.Default
}
