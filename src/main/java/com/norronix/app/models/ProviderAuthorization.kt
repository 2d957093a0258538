/*
 * Three authorization outcomes a provider can have, including not required.
 */
package com.norronix.app.models

enum class ProviderAuthorization {
    AUTHORIZED,
    UNAUTHORIZED,
    NOT_REQUIRED,
}
