/*
 * One playlist item: display name, stream URL and optional EXTINF attributes.
 */
package com.norronix.app.data

data class M3UEntry(
    val name: String,
    val url: String,
    val groupTitle: String? = null,
    val tvgID: String? = null,
    val tvgLogo: String? = null,
)
