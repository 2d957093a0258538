// Stand-in for com.revenuecat.purchases.LogLevel (RevenueCat purchases-android), which no registry
// this build can reach serves. Only the level the app sets.
package com.revenuecat.purchases

enum class LogLevel {
    ERROR,
}
