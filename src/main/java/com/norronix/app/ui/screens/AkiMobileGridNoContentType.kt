/*
 * Content-type lookup that maps every item to null, so all items share one type.
 */
package com.norronix.app.ui.screens

object AkiMobileGridNoContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, for any item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
