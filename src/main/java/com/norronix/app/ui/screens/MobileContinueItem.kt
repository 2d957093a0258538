/*
 * Immutable display data with an optional poster and resume position, tagged by kind.
 */
package com.norronix.app.ui.screens

internal data class MobileContinueItem(
    val id: String,
    val title: String,
    val posterURL: String?,
    val resumeSeconds: Double?,
    val kind: MobileContinueKind
)
