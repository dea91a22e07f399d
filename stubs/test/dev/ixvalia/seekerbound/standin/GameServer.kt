// Stand-in for the game's server at https://wallet-game.example, which can't be had here: a plain
// in-memory server that does its work (accounts, wallet challenges, signature checks, sessions and
// links). Nothing in the plug-in or on the machine changes: while it runs, the default ProxySelector
// sends that origin through an HTTP CONNECT tunnel to it on 127.0.0.1, and HttpsURLConnection trusts
// its self-signed certificate for wallet-game.example.
package dev.ixvalia.seekerbound.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import dev.ixvalia.seekerbound.wallet.WalletProof
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

class GameServer : AutoCloseable {
    private class Account(val id: String) { @Volatile var wallet: String? = null }
    private class Challenge(val address: String, val account: Account?, val expires: Instant)

    private val sessions = ConcurrentHashMap<String, Account>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val random = SecureRandom()
    private val threads = Executors.newCachedThreadPool { Thread(it, "game-server").apply { isDaemon = true } }
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val previousProxy = ProxySelector.getDefault()
    private val previousSockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    /** Set to issue challenges for this address instead of the one asked for. */
    @Volatile var challengeAddress: String? = null

    init {
        https.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        https.executor = threads
        https.createContext("/api/") { exchange -> exchange.use { answer(it) } }
        https.start()
        threads.execute { while (!tunnel.isClosed) try { tunnel.accept().let { threads.execute { connect(it) } } } catch (_: IOException) {} }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.host == HOST) Proxy(Proxy.Type.HTTP, tunnel.localSocketAddress) else Proxy.NO_PROXY
            )
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) {}
        })
    }

    /** An account signed in with this cookie (a `__Host-anidraft_session=…` line); its wallet, if any. */
    fun addAccount(cookie: String, wallet: String? = null) {
        sessions[cookie] = Account(UUID.randomUUID().toString()).also { it.wallet = wallet }
    }

    /** What /api/account answers for the cookie. */
    fun account(cookie: String?): JSONObject {
        val account = cookie?.let(sessions::get) ?: return JSONObject().put("registered", false)
        return JSONObject().put("registered", true).put("walletAddress", account.wallet ?: "")
    }

    private fun answer(exchange: HttpExchange) {
        val now = Instant.now()
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
        val cookie = exchange.requestHeaders.getFirst("Cookie")
        val account = cookie?.let(sessions::get)
        val (code, reply) = when (exchange.requestURI.path) {
            "/api/account" -> 200 to account(cookie)
            "/api/wallet-login-challenge" -> challenge(body.optString("address"), null, now)
            "/api/wallet-link-challenge" -> if (account == null) 401 to JSONObject() else challenge(body.optString("address"), account, now)
            "/api/wallet-sign-in" -> {
                val holder = sessions.values.firstOrNull { it.wallet == body.optString("address") }
                if (!proven(body, null, now) || holder == null) 401 to JSONObject() else {
                    val issued = "__Host-anidraft_session=" + UUID.randomUUID()
                    sessions[issued] = holder
                    exchange.responseHeaders.add("Set-Cookie", "$issued; Path=/; Secure; HttpOnly; SameSite=Lax")
                    200 to JSONObject().put("ok", true)
                }
            }
            "/api/wallet-link" -> when {
                account == null || !proven(body, account, now) -> 401 to JSONObject()
                sessions.values.any { it !== account && it.wallet == body.getString("address") } -> 409 to JSONObject().put("ok", false)
                else -> 200 to JSONObject().put("ok", true).also { account.wallet = body.getString("address") }
            }
            else -> 404 to JSONObject()
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(now.atOffset(ZoneOffset.UTC)))
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun challenge(address: String, account: Account?, now: Instant): Pair<Int, JSONObject> {
        if (WalletProof.decodeAddress(address) == null) return 400 to JSONObject()
        val issued = Instant.ofEpochMilli(now.toEpochMilli())
        val expires = issued.plusSeconds(120)
        val shown = challengeAddress ?: address
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(random::nextBytes))
        val message = listOfNotNull(
            if (account == null) "Seekerbound wallet sign in" else "Seekerbound wallet link",
            "Origin: https://$HOST", account?.let { "Account: ${it.id}" }, "Address: $shown",
            "Nonce: $nonce", "Issued At: $issued", "Expires At: $expires",
        ).joinToString("\n")
        challenges[message] = Challenge(address, account, expires)
        return 200 to JSONObject().put("address", shown).put("message", message).put("expires", expires.toEpochMilli())
    }

    /** A challenge this server issued for this account, used once before it expires, signed by the wallet. */
    private fun proven(body: JSONObject, account: Account?, now: Instant): Boolean {
        val message = body.optString("message")
        val challenge = challenges.remove(message) ?: return false
        val key = WalletProof.decodeAddress(body.optString("address")) ?: return false
        if (challenge.address != body.optString("address") || challenge.account !== account || !now.isBefore(challenge.expires)) return false
        val signature = try { Base64.getDecoder().decode(body.optString("signature")) } catch (_: IllegalArgumentException) { return false }
        val bytes = message.toByteArray(Charsets.UTF_8)
        return Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(key, 0))
            update(bytes, 0, bytes.size)
            verifySignature(signature)
        }
    }

    /** Answers CONNECT for the game's origin, then carries bytes both ways to the HTTPS server. */
    private fun connect(client: Socket) {
        client.use { tunnelled(it) }
    }

    private fun tunnelled(client: Socket) {
        val input = client.getInputStream()
        val request = StringBuilder()
        while (!request.endsWith("\r\n\r\n")) request.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        if (!request.startsWith("CONNECT $HOST:443 ")) return
        Socket(https.address.address, https.address.port).use { server ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            threads.execute { pump(server.getInputStream(), client.getOutputStream()) }
            pump(input, server.getOutputStream())
        }
    }

    private fun pump(from: InputStream, to: OutputStream) = try { from.copyTo(to) } catch (_: IOException) { 0L }

    override fun close() {
        ProxySelector.setDefault(previousProxy)
        HttpsURLConnection.setDefaultSSLSocketFactory(previousSockets)
        tunnel.close()
        https.stop(0)
        threads.shutdownNow()
    }

    companion object {
        const val HOST = "wallet-game.example"
    }
}
