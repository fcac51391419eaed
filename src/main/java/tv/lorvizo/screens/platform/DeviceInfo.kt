package tv.lorvizo.screens.platform

import kotlinx.serialization.json.JsonObject

/** What the device the app runs on says about itself and its build. */
interface DeviceInfo {
    val appVersion: String
    val versionName: String
    val release: String
    val productName: String
    val systemName: String
    val systemVersion: String
    val name: String
    val model: String

    /** Whether this build signs in to the production account service. */
    val productionAccount: Boolean

    /** Facts sent with reports: model, memory, time zone and the like. */
    fun facts(): JsonObject
}
