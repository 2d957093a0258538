/*
 * Generates a QR bitmap from the checkout URL and stores it in the state, so composables that read
 * it recompose.
 */
package com.norronix.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.norronix.app.utils.QRCodeGenerator

internal fun loadPaywallQrBitmap(
    checkoutUrl: String,
    qrBitmapState: MutableState<Bitmap?>
) {
    val qrBitmap = QRCodeGenerator.generate(checkoutUrl, 400)

    qrBitmapState.value = qrBitmap
}
