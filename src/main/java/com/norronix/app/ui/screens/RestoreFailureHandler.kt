/*
 * Handles a failed restore by clearing the restoring flag and showing the error text prefixed with
 * "Restore failed: ".
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.PurchasesError

internal class RestoreFailureHandler(
    private val isRestoringState: MutableState<Boolean>,
    private val purchaseErrorState: MutableState<String?>
) : (PurchasesError) -> Unit {

    override fun invoke(error: PurchasesError) {
        isRestoringState.value = false
        purchaseErrorState.value = "Restore failed: ${error.message}"
    }
}
