// Stand-in for com.revenuecat.purchases.PurchaseParams (RevenueCat purchases-android), which no
// registry this build can reach serves. It names the package a purchase is for.
package com.revenuecat.purchases

import android.app.Activity

class PurchaseParams private constructor(val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        /**
         * Drops the activity, which the SDK's purchase flow needs.
         */
        fun build(): PurchaseParams = PurchaseParams(packageToPurchase)
    }
}
