/*
 * Plain holder, not a Room table, for a category id, optional name and count.
 */
package com.norronix.app.data.entities

data class CategoryDistribution(
    val categoryId: String,
    val categoryName: String?,
    val count: Int
)
