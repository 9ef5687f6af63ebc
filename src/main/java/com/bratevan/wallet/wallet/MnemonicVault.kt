package com.bratevan.wallet.wallet

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The wallet secrets ([WalletSecrets.encode]) encrypted with AES-256-GCM under a key derived from
 * the app password (PBKDF2-SHA256, as in [AppLock]). For biometric unlock the password itself is
 * kept encrypted under a Keystore key that needs the user's authentication.
 * Older builds kept the bare seed under [LEGACY]; it stays readable until [create] replaces it.
 */
class MnemonicVault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun exists(): Boolean = prefs.contains(DATA) || isLegacy()

    /** A legacy vault is present and must be migrated with the password. */
    fun isLegacy(): Boolean = prefs.contains(LEGACY)

    /** The seed saved by older builds, if any. */
    fun loadLegacy(): String? = prefs.getString(LEGACY, null)

    /** Store [mnemonic] as the only wallet under [password], replacing any vault (the legacy copy
     *  and the biometric copy of an older password included). */
    fun create(mnemonic: String, password: String) = save(WalletSecrets(mnemonic), password, fresh = true)

    /** @throws WrongPasswordException when [cred] does not decrypt the vault. */
    fun openWallets(cred: Credential): WalletSecrets {
        val pw = when (cred) {
            is Credential.Password -> cred.value
            is Credential.Bio -> try {
                String(cred.cipher.doFinal(read(BIO_DATA)), Charsets.UTF_8)
            } catch (e: GeneralSecurityException) {
                throw WrongPasswordException(e)
            }
        }
        return WalletSecrets.decode(decrypt(pw))
    }

    /** The root mnemonic. */
    fun open(cred: Credential): String = openWallets(cred).root

    /** The root phrase as words, or null when it can't be opened. */
    suspend fun mnemonic(cred: Credential): List<String>? =
        withContext(Dispatchers.IO) { runCatching { open(cred).split(" ") }.getOrNull() }

    fun appendWallet(mnemonic: String, password: String): Pair<WalletSecrets, Int> =
        append(password) { it.add(mnemonic) }

    fun appendPrivateKey(key: String, password: String): Pair<WalletSecrets, Int> =
        append(password) { it.addPrivateKey(key) }

    @Synchronized
    private fun append(password: String, add: (WalletSecrets) -> Pair<WalletSecrets, Int>): Pair<WalletSecrets, Int> =
        add(WalletSecrets.decode(decrypt(password))).also { save(it.first, password) }

    fun hasBiometric(): Boolean = prefs.contains(BIO_DATA)

    /** An encrypt cipher for the enrolment prompt; the Keystore key is made on first use. */
    fun bioEncryptCipher(): Cipher {
        val key = bioKey() ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(KeyGenParameterSpec.Builder(BIO_KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build())
            generateKey()
        }
        return Cipher.getInstance(GCM).apply { init(Cipher.ENCRYPT_MODE, key) }
    }

    /** A decrypt cipher for the unlock prompt; throws when the key is gone or invalidated. */
    fun bioDecryptCipher(): Cipher = Cipher.getInstance(GCM).apply {
        init(Cipher.DECRYPT_MODE, bioKey() ?: error("no biometric key"), GCMParameterSpec(128, read(BIO_IV)))
    }

    /** Store the password under the given biometric cipher. */
    fun enableBiometric(password: String, cipher: Cipher) {
        val data = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        write { putString(BIO_IV, cipher.iv.b64()).putString(BIO_DATA, data.b64()) }
    }

    fun disableBiometric() {
        write { remove(BIO_IV).remove(BIO_DATA) }
        // The key may never have been made, or the Keystore may be unavailable.
        runCatching { KeyStore.getInstance(KEYSTORE).apply { load(null) }.deleteEntry(BIO_KEY) }
    }

    /** Erase everything, the legacy copy and the biometric key included. */
    fun wipe() {
        disableBiometric()
        write { clear() }
    }

    private fun save(secrets: WalletSecrets, password: String, fresh: Boolean = false) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(GCM).apply { init(Cipher.ENCRYPT_MODE, derive(password, salt)) }
        val data = cipher.doFinal(secrets.encode().toByteArray(Charsets.UTF_8))
        write {
            if (fresh) clear()
            putString(SALT, salt.b64()).putString(IV, cipher.iv.b64()).putString(DATA, data.b64())
        }
    }

    private fun decrypt(password: String): String {
        val cipher = Cipher.getInstance(GCM)
        cipher.init(Cipher.DECRYPT_MODE, derive(password, read(SALT)), GCMParameterSpec(128, read(IV)))
        return try {
            String(cipher.doFinal(read(DATA)), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            // GCM's tag check fails for a key from another password.
            throw WrongPasswordException(e)
        }
    }

    private fun derive(pw: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(pw.toCharArray(), salt, ITERATIONS, 256)
        return try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private fun bioKey(): SecretKey? =
        KeyStore.getInstance(KEYSTORE).apply { load(null) }.getKey(BIO_KEY, null) as SecretKey?

    private fun read(key: String): ByteArray =
        Base64.decode(prefs.getString(key, null) ?: error("no wallet"), Base64.NO_WRAP)

    private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    /** commit blocks until written, and a false result throws. */
    private fun write(edit: SharedPreferences.Editor.() -> Unit) =
        check(prefs.edit().apply(edit).commit()) { "vault write failed" }

    private companion object {
        const val SALT = "salt"
        const val IV = "iv"
        const val DATA = "data"
        const val LEGACY = "mnemonic"
        const val BIO_IV = "bio_iv"
        const val BIO_DATA = "bio_data"
        const val BIO_KEY = "bratevan_vault_bio"
        const val KEYSTORE = "AndroidKeyStore"
        const val GCM = "AES/GCM/NoPadding"
        const val ITERATIONS = 120_000
    }
}
