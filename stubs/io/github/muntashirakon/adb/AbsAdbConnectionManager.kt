/*
 * Stand-in for io.github.muntashirakon.adb.AbsAdbConnectionManager of the libadb-android library:
 * the client an app uses to talk to its own device's adb daemon over wireless debugging. That
 * daemon is part of an Android device and can't be had here, and this stand-in does NOT speak the
 * adb protocol: it cannot pair by the real protocol (TLS with a SPAKE2 pairing code) and it never
 * authenticates with the key and certificate the subclass supplies. It keeps only the members
 * OakAdb and TableLockSetup call, and talks a plain line protocol over TCP to whatever listens at
 * host:port (the host comes from setHostAddress; nothing is hard-coded here):
 *   pair(port, code)   connects to host:port, sends "pair:<code>\n" and is paired when the one
 *                      line that comes back is "OK";
 *   connect(port)      opens a TCP connection to host:port and remembers the port;
 *   openStream(dest)   opens a new TCP connection to the remembered port, sends "<dest>\n" (for
 *                      example "shell:dpm …") and reads what the other side answers until it
 *                      closes.
 * When nothing listens at host:port the socket throws (ConnectException), as the real client fails
 * when the daemon isn't there.
 */
package io.github.muntashirakon.adb

import java.io.IOException
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate

abstract class AbsAdbConnectionManager {
    private var api = 0
    private var host: String? = null
    /** The port connect() reached; -1 until then. */
    private var port = -1

    fun setApi(api: Int) { this.api = api }
    fun setHostAddress(host: String) { this.host = host }

    /** Supplied by the subclass; the real client signs its adb auth with them, this one can't. */
    protected abstract fun getPrivateKey(): PrivateKey
    protected abstract fun getCertificate(): Certificate
    protected abstract fun getDeviceName(): String

    /** True when the listener at host:port answers "OK" to the code; throws when nothing listens. */
    @Throws(IOException::class)
    fun pair(port: Int, pairingCode: String): Boolean =
        Socket(host(), port).use { s ->
            s.getOutputStream().apply { write("pair:$pairingCode\n".toByteArray()); flush() }
            s.getInputStream().bufferedReader().readLine()?.trim() == "OK"
        }

    /** Throws when nothing listens at host:port; otherwise keeps the port for openStream. */
    @Throws(IOException::class)
    fun connect(port: Int): Boolean {
        Socket(host(), port).close()
        this.port = port
        return true
    }

    @Throws(IOException::class)
    fun openStream(destination: String): AdbStream {
        if (port < 0) throw IOException("not connected")
        val s = Socket(host(), port)
        s.getOutputStream().apply { write("$destination\n".toByteArray()); flush() }
        return AdbStream(s)
    }

    private fun host(): String = host ?: throw IOException("no host address set")
}
