/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.norronix.app.ui.screens

object GuideRowNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
