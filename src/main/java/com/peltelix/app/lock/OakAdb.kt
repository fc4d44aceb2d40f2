/*
 * Provides one process-wide ADB connection manager aimed at the loopback daemon, plus a shell
 * helper that runs a command and collects its output. The constructor loads or creates the RSA key
 * and certificate that the base class reads through getPrivateKey and getCertificate. get() builds
 * the single instance lazily from the application context.
 */
package com.peltelix.app.lock

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * On-device ADB client (AbsAdbConnectionManager) for the local adb daemon at
 * 127.0.0.1. It authenticates with a locally generated RSA key pair and a
 * self-signed certificate, both stored in the app's files dir and reused on
 * later launches.
 */
class OakAdb private constructor(ctx: Context) : AbsAdbConnectionManager() {
    private val key: PrivateKey
    private val cert: Certificate

    init {
        setApi(Build.VERSION.SDK_INT)
        setHostAddress("127.0.0.1")
        val keyFile = File(ctx.filesDir, "adb_key.pk8")
        val certFile = File(ctx.filesDir, "adb_cert.der")
        // The pair is reused only when both files exist. If either is missing, a new pair is
        // generated and both files are rewritten, so a leftover file is never mixed with a new
        // one.
        if (keyFile.exists() && certFile.exists()) {
            key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            cert = certFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        } else {
            val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
            val keyPair = gen.generateKeyPair()
            val name = X500Name("CN=OakMenu table lock")
            val now = System.currentTimeMillis()
            // The certificate is self-signed, with the same name as subject and issuer. Its serial
            // is the creation time in milliseconds. Validity runs from one day before now
            // (86400000 ms) to 30 years after (1000 × 86400 × 365 × 30 ms).
            val certBuilder = JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now),
                Date(now - 86400000L), Date(now + 1000L * 86400L * 365L * 30L),
                name, keyPair.public)
            val certHolder = certBuilder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            key = keyPair.private
            // Converts the Bouncy Castle holder to a java.security certificate so it fits
            // getCertificate's return type and can be written as DER bytes.
            val certificate = JcaX509CertificateConverter().getCertificate(certHolder)
            cert = certificate
            keyFile.writeBytes(key.encoded)
            certFile.writeBytes(certificate.encoded)
        }
    }

    override fun getPrivateKey(): PrivateKey = key
    override fun getCertificate(): Certificate = cert
    override fun getDeviceName(): String = "OakMenu table lock"

    /** Open an `adb shell:<cmd>` stream and return trimmed stdout. */
    @Throws(UnsupportedEncodingException::class)
    fun shell(cmd: String): String =
        openStream("shell:$cmd").use { s ->
            val input = s.openInputStream()
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            while (true) {
                // An IOException is treated like end of stream, so a broken read returns whatever
                // output arrived before it instead of throwing.
                val n = try { input.read(buf, 0, 4096) } catch (e: IOException) { -1 }
                if (n < 0) break
                out.write(buf, 0, n)
            }
            out.toString("UTF-8").trim()
        }

    companion object {
        @Volatile private var instance: OakAdb? = null
        /**
         * Uses double-checked locking on the volatile field. The first caller's application
         * context builds the instance, and contexts passed later are ignored.
         */
        fun get(ctx: Context): OakAdb = instance ?: synchronized(this) {
            instance ?: OakAdb(ctx.applicationContext).also { instance = it }
        }
    }
}
