// Stand-in for com.revenuecat.purchases.Purchases (RevenueCat purchases-android). No registry this
// build can reach serves the RevenueCat SDK. This stand-in has no store behind it, so it answers as an
// unpaid device: offerings and purchases fail as an unavailable store, and restore finds no
// entitlement. A test may set storeOfferings / storeCustomerInfo to answer otherwise.
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreTransaction

class Purchases private constructor() {
    companion object {
        var logLevel: LogLevel = LogLevel.ERROR

        /** Offerings the store answers with; null means the store is unavailable. */
        @JvmStatic
        var storeOfferings: Offerings? = null

        /** Customer info a purchase or restore answers with; null means nothing was bought. */
        @JvmStatic
        var storeCustomerInfo: CustomerInfo? = null

        @JvmStatic
        val sharedInstance: Purchases = Purchases()

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases = sharedInstance
    }
}

private fun storeUnavailable() = PurchasesError(
    PurchasesErrorCode.StoreProblemError,
    "The store is unavailable on this device.",
)

fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (Offerings) -> Unit,
) {
    Purchases.storeOfferings?.let(onSuccess) ?: onError(storeUnavailable())
}

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
) {
    Purchases.storeCustomerInfo?.let { onSuccess(null, it) } ?: onError(storeUnavailable(), false)
}

fun Purchases.restorePurchasesWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (CustomerInfo) -> Unit,
) {
    // Restore always succeeds here, with no entitlements unless storeCustomerInfo is set; the SDK
    // reports a failed restore through onError, which this stub never calls.
    onSuccess(Purchases.storeCustomerInfo ?: CustomerInfo(emptyMap()))
}
