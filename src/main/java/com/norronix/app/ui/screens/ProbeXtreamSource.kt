/*
 * Hands an Xtream source to the controller's xtreamService connection probe and returns its result
 * unchanged.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProviderSource
import com.norronix.app.networking.XtreamCatalogService

    internal suspend fun ProviderInsightsController.probeXtreamSource(source: ProviderSource.Xtream): XtreamCatalogService.ProbeResult =
        xtreamService.probeConnection(source)
