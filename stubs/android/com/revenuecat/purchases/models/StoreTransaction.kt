// Stand-in for com.revenuecat.purchases.models.StoreTransaction (RevenueCat purchases-android), which
// no registry this build can reach serves. The app receives it after a purchase and never reads it.
package com.revenuecat.purchases.models

class StoreTransaction
