/*
 * Copies a map's item_id and item_type entries into a JSON object under construction.
 */
package com.norronix.app.data

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

private fun JsonObjectBuilder.addItemFields(item: Map<String, String>) {
    // A key missing from the map is written as JSON null rather than skipped.
    put("item_id", item["item_id"])
    put("item_type", item["item_type"])
}
