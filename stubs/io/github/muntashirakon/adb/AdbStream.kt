/*
 * Stand-in for io.github.muntashirakon.adb.AdbStream of the libadb-android library (see
 * AbsAdbConnectionManager.kt beside it): one stream opened by openStream. Here it is one plain TCP
 * connection; openInputStream reads what the other side sends until it closes.
 */
package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.InputStream
import java.net.Socket

class AdbStream internal constructor(private val socket: Socket) : Closeable {
    fun openInputStream(): InputStream = socket.getInputStream()
    override fun close() = socket.close()
}
