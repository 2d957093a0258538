/*
 * Starts a Google Play purchase through RevenueCat once offerings arrive, picking the package in
 * the current offering that matches the plan held in Compose state. If no such package exists, it
 * writes an error message into shared state and clears the purchasing flag. Otherwise it launches
 * the purchase and hands the result to PurchaseErrorHandler and PurchaseSuccessHandler, which get
 * the same state objects.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.util.Log
import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PackageType
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchaseWith

/**
 * The class is itself a function of Offerings, so an instance can be passed directly wherever an
 * offerings callback is expected.
 */
internal class OfferingsLoadedHandler(
    private val activity: Activity,
    private val selectedPlanDelegate: MutableState<String>,
    private val isPurchasingDelegate: MutableState<Boolean>,
    private val purchaseErrorDelegate: MutableState<String?>,
    private val viewModel: AkiViewModel,
    private val onDismiss: () -> Unit,
) : (Offerings) -> Unit {
    override fun invoke(offerings: Offerings) {
        // A null current offering gives an empty list, so every plan then takes the
        // missing-package branch.
        val packages = offerings.current?.availablePackages.orEmpty()
        Log.d(
            "AkiPaywall",
            "offerings_loaded current=${offerings.current?.identifier ?: "none"} packages=${packages.joinToString { pkg -> "${pkg.identifier}:${pkg.packageType}" }}",
        )
        // Plans other than Monthly and Lifetime (including Yearly) map to the annual package
        val expectedPackageType = when (selectedPlanDelegate.value) {
            "Monthly" -> PackageType.MONTHLY
            "Lifetime" -> PackageType.LIFETIME
            else -> PackageType.ANNUAL
        }
        // Only the first package of the expected type is used; for example, "Lifetime" picks the
        // first LIFETIME package even if several exist.
        val pkg = packages.firstOrNull { it.packageType == expectedPackageType }
        if (pkg == null) {
            Log.w(
                "AkiPaywall",
                "package_missing selected_plan=${selectedPlanDelegate.value} expected_type=$expectedPackageType",
            )
            purchaseErrorDelegate.value =
                "${selectedPlanDelegate.value} is missing from the current RevenueCat offering for Google Play."
            // No purchase is launched on this path and neither handler will run, so the purchasing
            // flag has to be cleared here.
            isPurchasingDelegate.value = false
            return
        }
        Log.d(
            "AkiPaywall",
            "purchase_start selected_plan=${selectedPlanDelegate.value} package=${pkg.identifier} type=${pkg.packageType}",
        )
        // Both handlers receive the same MutableState objects this class holds, so whatever they
        // write is seen by every reader of that state.
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(activity, pkg).build(),
            PurchaseErrorHandler(
                pkg = pkg,
                isPurchasingState = isPurchasingDelegate,
                selectedPlanState = selectedPlanDelegate,
                purchaseErrorState = purchaseErrorDelegate,
            ),
            PurchaseSuccessHandler(viewModel, onDismiss, isPurchasingDelegate),
        )
    }
}
