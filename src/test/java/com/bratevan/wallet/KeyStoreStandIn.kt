package com.bratevan.wallet

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the device's "AndroidKeyStore" provider, which Robolectric does not have: AES keys made by
 * KeyGenerator with a KeyGenParameterSpec are kept in memory under their alias, and KeyStore reads and deletes
 * them. It does not tie a key to the user's authentication (the biometric prompt's shadow stands for that);
 * [invalidate] drops the keys as a new fingerprint enrolment does on a device.
 */
object KeyStoreStandIn : Provider("AndroidKeyStore", "1", "stand-in for AndroidKeyStore") {
    private val made: MutableMap<String, SecretKey> = Collections.synchronizedMap(HashMap())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
            override fun newInstance(p: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", "Gen", null, null) {
            override fun newInstance(p: Any?): Any = Gen()
        })
    }

    /** Registers the provider once per JVM, with no keys. */
    fun install() {
        made.clear()
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    fun invalidate() = made.clear()

    private class Gen : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { made[alias] = it }
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = made[alias]
        override fun engineDeleteEntry(alias: String) { made.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in made
        override fun engineIsKeyEntry(alias: String) = alias in made
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(made.keys.toList())
        override fun engineSize() = made.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
