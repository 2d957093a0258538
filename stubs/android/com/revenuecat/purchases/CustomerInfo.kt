// Stand-in for RevenueCat's CustomerInfo and EntitlementInfo (com.revenuecat.purchases), which no
// registry this build can reach serves. Entitlements are looked up by id, e.g. entitlements["pro"].
package com.revenuecat.purchases

class CustomerInfo(val entitlements: Map<String, EntitlementInfo>)

class EntitlementInfo(val isActive: Boolean)
