/*
 * Lists the stages a provider setup can report, including failure.
 */
package com.norronix.app

enum class ProviderSetupState {
    Idle,
    Authenticating,
    UpdatingEPG,
    Completed,
    Error
}
