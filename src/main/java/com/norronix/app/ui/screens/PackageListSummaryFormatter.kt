/*
 * Formats one package as "identifier:packageType", in the same format as
 * OfferingPackageSummaryFormatter.
 */
package com.norronix.app.ui.screens

import com.revenuecat.purchases.Package

internal object PackageListSummaryFormatter : (Package) -> CharSequence {

    override fun invoke(pkg: Package): CharSequence =
        "${pkg.identifier}:${pkg.packageType}"
}
