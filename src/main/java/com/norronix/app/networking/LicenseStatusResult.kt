package com.norronix.app.networking

/**
 * devicesCount is null when the backend reports no device count.
 */
data class LicenseStatusResult(
    val hasLicense: Boolean,
    val licenseKey: String?,
    val devicesCount: Int?
)
