/*
 * Supplies a null key for every continue item, whatever the item holds.
 */
package com.norronix.app.ui.screens

internal object ContinueItemNoKey : Function1<MobileContinueItem, Void?> {
    override fun invoke(it: MobileContinueItem): Void? {
        return null
    }
}
