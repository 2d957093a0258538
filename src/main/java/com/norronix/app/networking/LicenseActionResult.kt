/*
 * Pairs a license action's success flag with a message for display.
 */
package com.norronix.app.networking

data class LicenseActionResult(
    val success: Boolean,
    val message: String
)
