package service

import advertising.AdvertiseController
import com.cynerex.StickClient.StickClient
import common.StickLog

/** Holds the one StickClient and the one AdvertiseController of the app. */
class ServiceLocator private constructor() {
    private val stickClient = StickClient()
    private val advertiseController = AdvertiseController()

    fun stickClient(): StickClient = stickClient

    fun advertiseController(): AdvertiseController = advertiseController

    companion object {
        private var instance: ServiceLocator? = null

        @JvmStatic
        fun getInstance(): ServiceLocator = instance ?: ServiceLocator().also { instance = it }

        /** Logs the place it is called from. */
        @JvmStatic
        fun log() {
            StickLog.log(Throwable().stackTrace[1].toString())
        }
    }
}
