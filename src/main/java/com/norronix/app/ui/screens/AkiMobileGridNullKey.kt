package com.norronix.app.ui.screens

object AkiMobileGridNullKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null, for any item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
