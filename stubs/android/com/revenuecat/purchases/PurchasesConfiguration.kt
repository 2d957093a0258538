// Stand-in for com.revenuecat.purchases.PurchasesConfiguration (RevenueCat purchases-android), which
// no registry this build can reach serves. It only carries what AkiApplication sets.
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor(val apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null

        fun appUserID(appUserID: String?): Builder = apply { this.appUserID = appUserID }

        fun build(): PurchasesConfiguration = PurchasesConfiguration(apiKey, appUserID)
    }
}
