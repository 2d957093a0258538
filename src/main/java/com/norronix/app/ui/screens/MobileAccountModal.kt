/*
 * Names the three account modals: device ID, backend devices and license link.
 */
package com.norronix.app.ui.screens

internal enum class MobileAccountModal {
    DeviceID,
    BackendDevices,
    LicenseLink,
}
