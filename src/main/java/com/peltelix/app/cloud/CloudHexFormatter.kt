/*
 * Renders one byte as two lowercase hex digits, e.g. 10→"0a", -1→"ff".
 */
package com.peltelix.app.cloud

internal object CloudHexFormatter : (Byte) -> CharSequence {

    override fun invoke(
        hexByte: Byte
    ): CharSequence =
        "%02x".format(hexByte)
}
