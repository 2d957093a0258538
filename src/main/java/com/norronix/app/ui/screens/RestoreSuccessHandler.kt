/*
 * Handles a finished restore: clears the restoring flag and passes whether "pro" is active to the
 * view model, so a missing entitlement is applied as false as well.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.revenuecat.purchases.CustomerInfo

internal class RestoreSuccessHandler(
    private val viewModel: AkiViewModel,
    private val onDismiss: () -> Unit,
    private val isRestoringState: MutableState<Boolean>,
    private val purchaseErrorState: MutableState<String?>
) : (CustomerInfo) -> Unit {

    override fun invoke(customerInfo: CustomerInfo) {
        isRestoringState.value = false
        val restored = customerInfo.entitlements["pro"]?.isActive == true
        viewModel.applyStoreEntitlement(restored)
        // Only a restored entitlement closes the paywall. Otherwise a message says no purchase was
        // found.
        if (restored) {
            onDismiss()
        } else {
            purchaseErrorState.value =
                "No active NorroNix Pro purchase was found for this Google Play account."
        }
    }
}
