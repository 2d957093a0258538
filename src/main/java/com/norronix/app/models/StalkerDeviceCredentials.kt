package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * Only the MAC address is sent to the portal; the password is kept with it.
 */
@Serializable
data class StalkerDeviceCredentials(
    val macAddress: String,
    val password: String? = null,
)
