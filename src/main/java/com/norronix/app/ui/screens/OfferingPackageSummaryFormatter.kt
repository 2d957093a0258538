/*
 * Formats one package as "identifier:packageType" for joining into log lines.
 */
package com.norronix.app.ui.screens

import com.revenuecat.purchases.Package

internal object OfferingPackageSummaryFormatter : (Package) -> CharSequence {

    override fun invoke(pkg: Package): CharSequence =
        "${pkg.identifier}:${pkg.packageType}"
}
