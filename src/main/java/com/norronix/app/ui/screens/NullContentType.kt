/*
 * Content-type function that gives every item the same null type.
 */
package com.norronix.app.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
