/*
 * Handles a failed purchase of one package: clears the purchasing flag, logs the selected plan,
 * package, error code and cancel flag, and sets an error message unless the user cancelled.
 */
package com.norronix.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchasesError

internal class PurchaseErrorHandler(
    private val pkg: Package,
    private val isPurchasingState: MutableState<Boolean>,
    private val selectedPlanState: MutableState<String>,
    private val purchaseErrorState: MutableState<String?>
) : (PurchasesError, Boolean) -> Unit {

    override fun invoke(error: PurchasesError, userCancelled: Boolean) {
        isPurchasingState.value = false
        val selectedPlan = selectedPlanState.value
        Log.e(
            "AkiPaywall",
            "purchase_failed selected_plan=$selectedPlan package=${pkg.identifier} " +
                "code=${error.code} cancelled=$userCancelled message=${error.message}"
        )
        // A cancellation by the user is not shown as an error.
        if (!userCancelled) {
            // Messages containing "could not be found" or "unavailable", in any letter case, are
            // replaced by a hint about account and store setup. Any other message is shown as it
            // stands.
            purchaseErrorState.value =
                if (
                    error.message.contains("could not be found", ignoreCase = true) ||
                    error.message.contains("unavailable", ignoreCase = true)
                ) {
                    "Google Play cannot sell this plan to the current account. Confirm the tester " +
                        "account, test-track access, product countries, and active base plan."
                } else {
                    error.message
                }
        }
    }
}
