// Stand-in for the app's backend proxy (EVM JSON-RPC nodes, the TRON HTTP API and TronGrid lists, the price feed,
// the fee sponsors, the AA relay, the TRON sponsor and energy-rent relays) and for its update server. Not app code:
// tests and the start command run it in-process on localhost. State lives in memory, seeded from a JSON file
// (stubs/server/seed.json); signed transactions are decoded, checked and applied to that state.
package com.bratevan.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.web3j.crypto.ECDSASignature
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** An HTTP answer other than 200: the relay's `{"error": …}` body with [code]. */
class HttpError(val code: Int, val error: String) : Exception(error)

class Reply(val code: Int, val type: String, val bytes: ByteArray)

object StubServer {
    private var http: HttpServer? = null
    private var https: HttpsServer? = null
    private var seed = JSONObject()
    private var seedDir = File(".")
    internal val nodes = LinkedHashMap<String, Node>()
    /** Quotes handed out and not yet used, by id. */
    internal val quotes = HashMap<String, JSONObject>()
    /**
     * Network faults still to play, from the seed's "faults" and [fault]: `{match, code, apply}`. The next request
     * whose path ends with or whose body holds `match` gets HTTP `code` unhandled, or with code 0 loses its answer
     * midway (the connection drops), after it was handled when `apply` is true.
     */
    internal val faults = ArrayList<JSONObject>()

    /** Base URL of the proxy paths, e.g. http://localhost:40123 (also in system property bratevan.proxy.url). */
    @JvmStatic var proxyUrl = ""
        private set
    /** Absolute https URL of the update manifest (also in system property bratevan.update.url). */
    @JvmStatic var updateUrl = ""
        private set

    /**
     * Starts (or restarts with fresh state) both servers on free loopback ports from [seedFile], sets the system
     * properties bratevan.proxy.url and bratevan.update.url, and the JVM's trust store to one holding the JDK's
     * CAs plus the local test certificate (unless javax.net.ssl.trustStore is already set). Returns [proxyUrl].
     */
    @JvmStatic @JvmOverloads @Synchronized
    fun start(seedFile: File = File("stubs/server/seed.json")): String {
        stop()
        seed = JSONObject(seedFile.readText())
        seedDir = seedFile.absoluteFile.parentFile
        quotes.clear(); nodes.clear(); faults.clear()
        seed.optJSONArray("faults")?.let { f -> for (i in 0 until f.length()) faults += f.getJSONObject(i) }
        val nets = seed.getJSONObject("networks")
        for (p in nets.keys()) nodes[p] = if (p.startsWith("/tron/")) TronNode(p, nets.getJSONObject(p)) else EvmNode(p, nets.getJSONObject(p))
        val lo = InetAddress.getLoopbackAddress()
        http = HttpServer.create(InetSocketAddress(lo, 0), 0).apply { createContext("/") { serve(it, ::proxy) }; start() }
        https = HttpsServer.create(InetSocketAddress(lo, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            createContext("/") { serve(it, ::update) }; start()
        }
        proxyUrl = "http://localhost:${http!!.address.port}"
        updateUrl = "https://localhost:${https!!.address.port}$MANIFEST"
        System.setProperty("bratevan.proxy.url", proxyUrl)
        System.setProperty("bratevan.update.url", updateUrl)
        return proxyUrl
    }

    @JvmStatic @Synchronized
    fun stop() {
        http?.stop(0); https?.stop(0); http = null; https = null
    }

    /** Adds a fault (see [faults]). */
    @JvmStatic @JvmOverloads @Synchronized
    fun fault(match: String, code: Int = 0, apply: Boolean = false) {
        faults += JSONObject().put("match", match).put("code", code).put("apply", apply)
    }

    /** Runs the servers until the process ends: `main [seed.json]`. */
    @JvmStatic fun main(args: Array<String>) {
        println("proxy  " + start(File(args.getOrElse(0) { "stubs/server/seed.json" })))
        println("update $updateUrl")
        Thread.currentThread().join()
    }

    private fun serve(ex: HttpExchange, handler: (String, String, Map<String, String>, String) -> Any) {
        val r: Reply = try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val f = synchronized(this) {
                faults.firstOrNull { ex.requestURI.path.endsWith(it.getString("match")) || it.getString("match") in body }?.also { faults.remove(it) }
            }
            if (f != null && f.optInt("code") > 0) throw HttpError(f.getInt("code"), f.optString("error", "quote expired"))
            if (f != null) {
                if (f.optBoolean("apply")) synchronized(this) { runCatching { handler(ex.requestMethod, ex.requestURI.path, query, body) } }
                // Headers and a first chunk, then the connection drops: the caller cannot know what happened.
                ex.sendResponseHeaders(200, 0); ex.responseBody.write("{".toByteArray()); ex.responseBody.flush()
                throw java.io.IOException("fault: answer lost")
            }
            when (val out = synchronized(this) { handler(ex.requestMethod, ex.requestURI.path, query, body) }) {
                is Reply -> out
                else -> Reply(200, "application/json", out.toString().toByteArray())
            }
        } catch (e: HttpError) {
            Reply(e.code, "application/json", JSONObject().put("error", e.error).toString().toByteArray())
        } catch (e: JSONException) {
            Reply(400, "application/json", JSONObject().put("error", "bad json").toString().toByteArray())
        } catch (e: IllegalArgumentException) {
            Reply(400, "application/json", JSONObject().put("error", "bad request: ${e.message}").toString().toByteArray())
        } catch (e: java.io.IOException) {
            throw e
        } catch (e: Exception) {
            Reply(500, "application/json", JSONObject().put("error", e.toString()).toString().toByteArray())
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        ex.responseBody.use { it.write(r.bytes) }
    }

    private fun proxy(method: String, path: String, query: Map<String, String>, body: String): Any {
        if (path == "/prices") return JSONObject().put("usdt", seed.getJSONObject("prices")).put("source", "stub")
            .put("at", System.currentTimeMillis())
        if (path.startsWith("/aa/")) return evm(path.removePrefix("/aa/")).aa(JSONObject(body))
        when (path) {
            "/fee/quote" -> JSONObject(body).let { return evm(it.getString("network")).quote(it, "sponsor") }
            "/tron-sponsor/quote" -> JSONObject(body).let { return tron(it.getString("network")).quote(it, "sponsor") }
            "/tron-rent/quote" -> JSONObject(body).let { return tron(it.getString("network")).quote(it, "rent") }
            "/tron-sponsor/submit" -> JSONObject(body).let { return tronOfQuote(it).sponsorSubmit(it) }
            "/tron-rent/submit" -> JSONObject(body).let { return tronOfQuote(it).rentSubmit(it) }
        }
        val node = nodes.entries.firstOrNull { path == it.key || path.startsWith(it.key + "/") }?.value
            ?: throw HttpError(404, "not found")
        return node.handle(method, path.removePrefix(node.path).removePrefix("/"), query, body)
    }

    private fun sponsored(name: String) = nodes.values.firstOrNull { it.sponsor?.optString("name") == name }
        ?: throw HttpError(404, "unknown network")
    private fun evm(name: String) = sponsored(name) as? EvmNode ?: throw HttpError(404, "unknown network")
    private fun tron(name: String) = sponsored(name) as? TronNode ?: throw HttpError(404, "unknown network")
    private fun tronOfQuote(body: JSONObject) = tron(body.optJSONObject("quote")?.optString("network") ?: "")

    // ---- update server ------------------------------------------------------------------------------------

    private const val MANIFEST = "/android/mainnet.json"

    private fun update(method: String, path: String, query: Map<String, String>, body: String): Any {
        val u = seed.optJSONObject("update") ?: throw HttpError(404, "no update")
        val apk = File(u.getString("apk")).let { if (it.isAbsolute) it else File(seedDir, it.path) }.takeIf { it.isFile }
            ?: throw HttpError(404, "no apk")
        return when (path) {
            MANIFEST -> JSONObject().put("versionCode", u.getLong("versionCode")).put("versionName", u.getString("versionName"))
                .put("url", updateUrl.removeSuffix(MANIFEST) + "/android/" + apk.name)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk.readBytes())))
                .put("size", apk.length()).put("minVersionCode", u.optLong("minVersionCode", 0))
                .put("notes", u.optJSONObject("notes") ?: JSONObject())
            "/android/" + apk.name -> Reply(200, "application/vnd.android.package-archive", apk.readBytes())
            else -> throw HttpError(404, "not found")
        }
    }

    /** Server TLS context; makes the key store and the trust store once, in target/stub-server/. */
    private fun tls(): SSLContext {
        val dir = File(System.getProperty("bratevan.stub.dir", "target/stub-server")).apply { mkdirs() }
        val ks = File(dir, "server.p12"); val ts = File(dir, "truststore.p12"); val pw = "changeit".toCharArray()
        fun load(f: File, type: String = "PKCS12") = KeyStore.getInstance(type).apply { f.inputStream().use { load(it, pw) } }
        if (!ks.isFile || !ts.isFile) {
            ks.delete()
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-keystore", ks.path, "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool: $out" }
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            // The JDK's own CAs stay trusted beside the test certificate.
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            if (cacerts.isFile) load(cacerts, KeyStore.getDefaultType()).let { ca ->
                for (a in ca.aliases()) if (ca.isCertificateEntry(a)) trust.setCertificateEntry(a, ca.getCertificate(a))
            }
            trust.setCertificateEntry("bratevan-stub", load(ks).getCertificate("stub"))
            ts.outputStream().use { trust.store(it, pw) }
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", ts.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(load(ks), pw) }
        // Under Robolectric, Conscrypt is the first provider and SunJSSE's EC groups fail to initialise: use Conscrypt.
        val provider = Security.getProvider("Conscrypt") ?: Security.getProvider("SunJSSE")
        return SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
    }
}

/** One network's ledger: balances, blocks and the quotes of its sponsor. */
abstract class Node(val path: String, val cfg: JSONObject) {
    val native = HashMap<String, BigInteger>()
    val usdt = HashMap<String, BigInteger>()
    val sponsor: JSONObject? = cfg.optJSONObject("sponsor")
    val quoteTtlMs get() = cfg.optLong("quoteTtlSec", 120) * 1000

    /** The ledger key of an address; throws [IllegalArgumentException] on a malformed one. */
    abstract fun key(a: String): String
    abstract fun handle(method: String, sub: String, query: Map<String, String>, body: String): Any

    protected fun seedAccounts() {
        val acc = cfg.optJSONObject("accounts") ?: JSONObject()
        for (a in acc.keys()) acc.getJSONObject(a).let {
            native[key(a)] = BigInteger(it.optString("native", "0")); usdt[key(a)] = BigInteger(it.optString("usdt", "0"))
        }
    }

    fun bal(m: Map<String, BigInteger>, a: String): BigInteger = m[a] ?: BigInteger.ZERO
    fun add(m: MutableMap<String, BigInteger>, a: String, v: BigInteger) { m[a] = bal(m, a) + v }

    /** Quote extras of the network (activation flag, rent terms); [q] holds the common fields. */
    protected open fun quoteExtra(q: JSONObject, kind: String) {}

    /** `{id, kind, network, from, to, amount, fee, feeRecipient, expiresAt}` plus [quoteExtra]; kept until used. */
    fun quote(body: JSONObject, kind: String): JSONObject {
        val s = sponsor ?: throw HttpError(404, "no sponsor")
        val from = body.getString("from"); val to = body.getString("to"); val amount = BigInteger(body.getString("amount"))
        try { key(from); key(to) } catch (e: IllegalArgumentException) { throw HttpError(400, "bad address") }
        if (amount.signum() <= 0) throw HttpError(400, "bad amount")
        val q = JSONObject().put("id", hex(ByteArray(16).also { SecureRandom().nextBytes(it) })).put("kind", kind)
            .put("network", s.getString("name")).put("from", from).put("to", to).put("amount", amount.toString())
            .put("fee", if (key(from) == key(s.getString("feeRecipient"))) "0" else s.getString("fee"))
            .put("feeRecipient", s.getString("feeRecipient")).put("expiresAt", System.currentTimeMillis() + quoteTtlMs)
        quoteExtra(q, kind)
        StubServer.quotes[q.getString("id")] = q
        return q
    }

    /** The stored quote that [q] repeats unchanged; 409 "quote expired" when unknown, used or expired. */
    fun takeQuote(q: JSONObject?, kind: String): JSONObject {
        val saved = StubServer.quotes[q?.optString("id")]
        if (saved == null || q == null || saved.getLong("expiresAt") < System.currentTimeMillis()) throw HttpError(409, "quote expired")
        if (saved.getString("kind") != kind || saved.keys().asSequence().any { saved.opt(it).toString() != q.opt(it).toString() })
            throw HttpError(400, "quote altered")
        return saved
    }
}

class Block(val number: Long, val timeMs: Long, val id: String)

// ---- shared codecs -----------------------------------------------------------------------------------------

fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
fun unhex(s: String): ByteArray = s.removePrefix("0x").let { h ->
    require(h.length % 2 == 0) { "odd hex" }; ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
fun keccak(b: ByteArray): ByteArray = Hash.sha3(b)
fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
/** JSON-RPC quantity or data word, with or without 0x; "" and "0x" are zero. */
fun uint(s: String?): BigInteger = s?.removePrefix("0x")?.takeIf { it.isNotEmpty() }?.let { BigInteger(it, 16) } ?: BigInteger.ZERO
fun qty(n: BigInteger): String = "0x" + n.toString(16)
fun qty(n: Long): String = "0x" + n.toString(16)
fun word(n: BigInteger): String = n.toString(16).padStart(64, '0')

/** The 20-byte address (40 lowercase hex) whose key made the 65-byte r‖s‖v [sig] over [hash]. */
fun recover(hash: ByteArray, sig: ByteArray): String {
    require(sig.size == 65) { "signature length" }
    val v = sig[64].toInt() and 0xff
    val pub = Sign.recoverFromSignature(if (v >= 27) v - 27 else v,
        ECDSASignature(BigInteger(1, sig.copyOfRange(0, 32)), BigInteger(1, sig.copyOfRange(32, 64))), hash)
        ?: throw IllegalArgumentException("bad signature")
    return Keys.getAddress(pub).padStart(40, '0')
}

private const val B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

fun b58check(payload: ByteArray): String {
    val data = payload + sha256(sha256(payload)).copyOf(4)
    var n = BigInteger(1, data); val sb = StringBuilder(); val b58 = BigInteger.valueOf(58)
    while (n.signum() > 0) { val qr = n.divideAndRemainder(b58); sb.append(B58[qr[1].toInt()]); n = qr[0] }
    repeat(data.takeWhile { it.toInt() == 0 }.size) { sb.append('1') }
    return sb.reverse().toString()
}

/** The 21-byte payload of a Base58Check TRON address; throws on a bad character, length or checksum. */
fun unb58check(s: String): ByteArray {
    var n = BigInteger.ZERO
    for (c in s) { val i = B58.indexOf(c); require(i >= 0) { "base58" }; n = n * BigInteger.valueOf(58) + BigInteger.valueOf(i.toLong()) }
    val mag = n.toByteArray().dropWhile { it.toInt() == 0 }.toByteArray()
    val data = ByteArray(s.takeWhile { it == '1' }.length) + mag
    require(data.size == 25) { "address length" }
    require(sha256(sha256(data.copyOf(21))).copyOf(4).contentEquals(data.copyOfRange(21, 25))) { "checksum" }
    return data.copyOf(21)
}

fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
