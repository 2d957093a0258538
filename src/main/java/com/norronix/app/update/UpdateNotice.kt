/*
 * Holds an update prompt's title, message, version, link and required flag.
 */
package com.norronix.app.update

data class UpdateNotice(
    val title: String,
    val message: String,
    val version: String,
    val url: String,
    val required: Boolean
)
