// Stand-in for RevenueCat's offering models (com.revenuecat.purchases: Offerings, Offering, Package,
// PackageType), which no registry this build can reach serves. Only the members the paywall reads.
package com.revenuecat.purchases

class Offerings(val current: Offering?)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Package(val identifier: String, val packageType: PackageType)

enum class PackageType {
    MONTHLY,
    ANNUAL,
    LIFETIME,
}
