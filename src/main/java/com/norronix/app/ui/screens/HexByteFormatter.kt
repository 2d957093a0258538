package com.norronix.app.ui.screens

    // Formats a byte as two lowercase hex digits.
    internal object HexByteFormatter : (Byte) -> CharSequence {
        /**
         * Negative bytes format as unsigned, so -1 gives "ff"; output is always two digits.
         */
        override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
    }
