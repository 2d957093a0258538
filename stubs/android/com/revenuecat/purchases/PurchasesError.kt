// Stand-in for com.revenuecat.purchases.PurchasesError (RevenueCat purchases-android), which no
// registry this build can reach serves. The paywall reads only the code and the message.
package com.revenuecat.purchases

enum class PurchasesErrorCode {
    StoreProblemError,
}

class PurchasesError(val code: PurchasesErrorCode, val message: String)
