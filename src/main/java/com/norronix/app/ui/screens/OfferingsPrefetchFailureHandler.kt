/*
 * Handles a failed offerings prefetch: it still marks offerings as loaded so any UI waiting on
 * that flag can move on, logs the code and message, and sets a fixed retry message instead of the
 * raw error text.
 */
package com.norronix.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.PurchasesError

internal class OfferingsPrefetchFailureHandler(
    private val offeringsLoadedState: MutableState<Boolean>,
    private val purchaseErrorState: MutableState<String?>
) : (PurchasesError) -> Unit {

    override fun invoke(error: PurchasesError) {
        offeringsLoadedState.value = true
        Log.e(
            "AkiPaywall",
            "offerings_prefetch_failed code=${error.code} message=${error.message}"
        )
        purchaseErrorState.value =
            "Plans are temporarily unavailable. Check Google Play and try again."
    }
}
