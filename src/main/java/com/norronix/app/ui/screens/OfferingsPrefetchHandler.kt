/*
 * Applies a successful offerings fetch to shared Compose state: marks loading as done, publishes
 * the current offering's packages, and keeps the selected plan name matched to what is on sale.
 * Plan names "Monthly" and "Lifetime" map to their package types, and any other name counts as
 * annual. The handler then logs the offering and its packages, and sets an error message when
 * nothing is offered.
 */
package com.norronix.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PackageType

internal class OfferingsPrefetchHandler(
    private val offeringsLoadedState: MutableState<Boolean>,
    private val availablePackagesState: MutableState<List<Package>>,
    private val selectedPlanState: MutableState<String>,
    private val purchaseErrorState: MutableState<String?>
) : (Offerings) -> Unit {

    override fun invoke(offerings: Offerings) {
        offeringsLoadedState.value = true
        // A missing current offering yields an empty list rather than null, so later steps need no
        // null checks.
        val packages = offerings.current?.availablePackages.orEmpty()
        availablePackagesState.value = packages
        val selectedPlan = selectedPlanState.value
        val defaultPackageType = when (selectedPlan) {
            "Monthly" -> PackageType.MONTHLY
            "Lifetime" -> PackageType.LIFETIME
            else -> PackageType.ANNUAL
        }
        // Fall back to the first offered package when the selected plan is not on sale.
        if (packages.none { it.packageType == defaultPackageType }) {
            // Example: "Monthly" is selected but only an ANNUAL package is offered, so the first
            // package's type maps the name to "Yearly". With an empty list the first type is null,
            // and the name also becomes "Yearly".
            selectedPlanState.value =
                when (packages.firstOrNull()?.packageType) {
                    PackageType.MONTHLY -> "Monthly"
                    PackageType.LIFETIME -> "Lifetime"
                    else -> "Yearly"
                }
        }

        Log.i(
            "AkiPaywall",
            "offerings_prefetch_succeeded offering=${offerings.current?.identifier ?: "none"} " +
                "packages=${packages.joinToString(transform = OfferingPackageSummaryFormatter)}"
        )
        if (packages.isEmpty()) {
            purchaseErrorState.value =
                "No Google Play plans are available for this device."
        }
    }
}
