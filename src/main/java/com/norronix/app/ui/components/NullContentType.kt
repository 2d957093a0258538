/*
 * Returns null for every input, so every row gets the same null content type.
 */
package com.norronix.app.ui.components

internal class NullContentType : (Any?) -> Any? {
    override fun invoke(unused: Any?): Any? = null
}
