/*
 * Holds a wallet set's secrets: one root mnemonic at id 0, plus imported mnemonics and normalized
 * private keys keyed by ids 1 to 19. The instance is immutable; add and addPrivateKey return a
 * modified copy together with the new id. The init block checks every rule on each construction,
 * so decoded data and copies are checked too. encode writes both kinds into one JSON "imported"
 * array, and decode tells them apart by which field an entry carries.
 */
package com.bratevan.wallet.wallet

import org.json.JSONArray
import org.json.JSONObject

data class WalletSecrets(
    val root: String,
    val imported: Map<Int, String> = emptyMap(),
    val privateKeys: Map<Int, String> = emptyMap(),
) {
    init {
        require(root.isNotBlank())
        // An id may belong to a mnemonic or a private key, never to both.
        require(imported.keys.none { it in privateKeys.keys })
        // Id 0 is reserved for the root mnemonic.
        require(walletCount <= MAX_WALLETS && ids.all { it in 1..MAX_WALLETS - 1 })
        require(imported.values.all(String::isNotBlank))
        // Stored keys must already be in the form PrivateKeyInput.normalize returns.
        require(privateKeys.values.all { PrivateKeyInput.normalize(it) == it })
        val all = listOf(root) + imported.values
        // Duplicates are judged on canonical form, so "Word  two" and "word two" count as the same
        // phrase.
        require(all.map(::canonical).distinct().size == all.size)
        require(privateKeys.values.distinct().size == privateKeys.size)
    }

    private val ids: Set<Int> get() = imported.keys + privateKeys.keys

    /**
     * The +1 counts the root, so 2 imported mnemonics and 1 key give 4.
     */
    val walletCount: Int get() = imported.size + 1 + privateKeys.size

    /**
     * Sorted by id, so iteration starts with the root at 0.
     */
    val kinds: Map<Int, WalletKind>
        get() = (
            mapOf(0 to WalletKind.MNEMONIC) +
                imported.keys.associateWith { WalletKind.MNEMONIC } +
                privateKeys.keys.associateWith { WalletKind.PRIVATE_KEY }
            ).toSortedMap()

    fun kindOf(walletId: Int): WalletKind? = kinds[walletId]

    /**
     * A private-key id falls into the else branch and throws, because it is not in imported.
     */
    fun mnemonicOf(walletId: Int): String = when {
        walletId == 0 -> root
        else -> imported[walletId] ?: error("missing wallet")
    }

    fun mnemonicFor(account: Account): String = mnemonicOf(account.walletId)

    fun privateKeyOf(walletId: Int): String = privateKeys[walletId] ?: error("missing wallet")

    fun privateKeyFor(account: Account): String {
        // A private-key wallet has only derivation index 0.
        require(account.derivationIndex == 0) { "private key wallet has one account" }
        return privateKeyOf(account.walletId)
    }

    fun add(mnemonic: String): Pair<WalletSecrets, Int> {
        // Only the canonical form is compared; the raw input is what gets stored.
        if ((listOf(root) + imported.values).any { canonical(it) == canonical(mnemonic) }) {
            throw DuplicateWalletException()
        }
        val id = nextId()
        return copy(imported = imported + (id to mnemonic)) to id
    }

    fun addPrivateKey(input: String): Pair<WalletSecrets, Int> {
        val key = PrivateKeyInput.normalize(input) ?: throw IllegalArgumentException("invalid private key")
        if (key in privateKeys.values) {
            throw DuplicateWalletException()
        }
        val id = nextId()
        return copy(privateKeys = privateKeys + (id to key)) to id
    }

    /**
     * The limit is checked before adding, so the count including the root stops at 20. The new id
     * is the highest id plus 1, so ids {1, 3} give 4.
     */
    private fun nextId(): Int {
        require(walletCount < MAX_WALLETS) { "wallet limit" }
        return (ids.maxOrNull() ?: 0) + 1
    }

    fun encode(): String = JSONObject()
        .put("format", FORMAT)
        .put("root", root)
        .put(
            "imported",
            JSONArray().apply {
                // Mnemonic entries come first and key entries after, each sorted by id.
                imported.toSortedMap().forEach { (id, mnemonic) ->
                    put(JSONObject().put("id", id).put("mnemonic", mnemonic))
                }
                privateKeys.toSortedMap().forEach { (id, privateKey) ->
                    put(JSONObject().put("id", id).put("privateKey", privateKey))
                }
            },
        )
        .toString()

    companion object {
        const val MAX_WALLETS = 20

        private const val FORMAT = "bratevan-wallets-v1"

        private fun canonical(mnemonic: String): String =
            mnemonic.trim().lowercase().split(Regex("\\s+")).joinToString(" ")

        fun decode(payload: String): WalletSecrets {
            // Text that does not start with "{" is taken as the root mnemonic alone, with no other
            // wallets.
            if (!payload.trimStart().startsWith("{")) return WalletSecrets(payload)
            val json = JSONObject(payload)
            require(json.getString("format") == FORMAT) { "unknown wallet format" }
            val array = json.getJSONArray("imported")
            val imported = linkedMapOf<Int, String>()
            val privateKeys = linkedMapOf<Int, String>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val id = item.getInt("id")
                require(id !in imported && id !in privateKeys) { "duplicate wallet id" }
                if (item.has("mnemonic") && !item.has("privateKey")) {
                    imported[id] = item.getString("mnemonic")
                } else {
                    // An entry with both fields or with neither field is rejected.
                    if (!item.has("privateKey") || item.has("mnemonic")) {
                        throw IllegalArgumentException("unknown wallet entry")
                    }
                    privateKeys[id] = item.getString("privateKey")
                }
            }
            return WalletSecrets(json.getString("root"), imported, privateKeys)
        }
    }
}
