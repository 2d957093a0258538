/*
 * Maps each ProviderAuthorization value to a display label with an exhaustive when and no else
 * branch, so a new constant needs a branch here before this compiles.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderAuthorization

internal object ConnectionAuthorizationLabel : (ProviderAuthorization) -> String {
    override fun invoke(it: ProviderAuthorization) = when (it) {
        ProviderAuthorization.AUTHORIZED -> "Authorized"
        ProviderAuthorization.UNAUTHORIZED -> "Unauthorized"
        ProviderAuthorization.NOT_REQUIRED -> "Not required"
    }
}
