package com.bratevan.wallet.net

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.HttpRejectedException
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.RateLimitedException
import com.bratevan.wallet.i18n.Txt
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Synchronous client of the app's backend proxy (EVM JSON-RPC, TRON HTTP API, prices, sponsor and
 * rent relays); callers run it off the main thread. Paths are relative to the base URL, which is the
 * system property [BASE_URL_PROPERTY] when set, else [DEFAULT_BASE_URL].
 *
 * Every failure is a ChainException: 429 → [RateLimitedException], another non-2xx status →
 * [HttpRejectedException]; an IO failure of a POST after connecting → [NetworkUncertainException]
 * (it may have been delivered); any other IO failure or an oversized reply → ChainException.
 */
class ProxyClient(
    private val userAgent: String = "BRATEVAN-Android",
    private val installId: String? = null,
) {
    private val baseUrl = (System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL).trimEnd('/')

    fun post(path: String, body: String): String = request(path, body, READ_TIMEOUT_MS)

    /** A POST with a longer read timeout, for relays that broadcast before they answer. */
    fun postLong(path: String, body: String, timeoutMs: Int): String = request(path, body, timeoutMs)

    fun get(path: String): String = request(path, null, READ_TIMEOUT_MS)

    /** The `/prices` reply, for PriceCodec. */
    fun prices(): String = get("/prices")

    private fun request(path: String, body: String?, readTimeoutMs: Int): String {
        val conn = try {
            (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = readTimeoutMs
                setRequestProperty("User-Agent", userAgent)
                installId?.let { setRequestProperty(INSTALL_ID_HEADER, it) }
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                connect()
            }
        } catch (e: IOException) {
            throw ChainException(Txt.t(R.string.err_network))
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { read(it) } ?: ""
            if (code == 429) throw RateLimitedException(Txt.t(R.string.err_rate_limited))
            if (code !in 200..299) throw HttpRejectedException(code, text, Txt.t(R.string.err_http, code))
            return text
        } catch (e: IOException) {
            throw if (body != null) NetworkUncertainException(Txt.t(R.string.err_network))
            else ChainException(Txt.t(R.string.err_network))
        } finally {
            conn.disconnect()
        }
    }

    private fun read(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > MAX_RESPONSE_BYTES) throw ChainException(Txt.t(R.string.err_too_large))
        }
        return out.toString("UTF-8")
    }

    companion object {
        const val BASE_URL_PROPERTY = "bratevan.proxy.url"
        const val DEFAULT_BASE_URL = "https://proxy.wallet-app.example"
        const val INSTALL_ID_HEADER = "X-Install-Id"
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
    }
}
