/*
 * Handles a failed offerings load: clears the purchasing flag so the UI leaves its busy state,
 * logs the error code and message, and shows a message with the error text through the shared
 * error state.
 */
package com.norronix.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.PurchasesError

internal class OfferingsLoadFailureHandler(
    private val isPurchasingState: MutableState<Boolean>,
    private val purchaseErrorState: MutableState<String?>
) : (PurchasesError) -> Unit {

    override fun invoke(error: PurchasesError) {
        isPurchasingState.value = false
        Log.e(
            "AkiPaywall",
            "offerings_load_failed code=${error.code} message=${error.message}"
        )
        purchaseErrorState.value = "Could not load Google Play plans: ${error.message}"
    }
}
