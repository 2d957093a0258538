/*
 * Handles a completed purchase: clears the purchasing flag, and only when the "pro" entitlement is
 * active does it grant the entitlement in the view model and dismiss the paywall. Otherwise the
 * paywall stays open and shows no message.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.models.StoreTransaction

internal class PurchaseSuccessHandler(
    private val viewModel: AkiViewModel,
    private val onDismiss: () -> Unit,
    private val isPurchasingState: MutableState<Boolean>
) : (StoreTransaction?, CustomerInfo) -> Unit {

    override fun invoke(transaction: StoreTransaction?, customerInfo: CustomerInfo) {
        isPurchasingState.value = false
        val proEntitlement = customerInfo.entitlements["pro"]
        if (proEntitlement?.isActive == true) {
            viewModel.applyStoreEntitlement(true)
            onDismiss()
        }
    }
}
