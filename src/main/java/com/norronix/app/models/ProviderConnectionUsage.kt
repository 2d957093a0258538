package com.norronix.app.models

/** Connexions actives et maximum autorisé pour le compte. */
data class ProviderConnectionUsage(val active: Int, val maximum: Int)
