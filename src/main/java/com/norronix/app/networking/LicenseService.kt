/*
 * Three suspending licence calls, each keyed by device id: query status, and activate or
 * deactivate a key.
 */
package com.norronix.app.networking

/** Licence backend as the view model uses it; BackendLicenseService is the implementation. */
interface LicenseService {
    suspend fun status(deviceID: String): LicenseStatusResult
    suspend fun activate(deviceID: String, licenseKey: String): LicenseActionResult
    suspend fun deactivate(deviceID: String, licenseKey: String): LicenseActionResult
}
