/*
 * Runs wallet sign-in, wallet linking and transaction signing for a Godot game through a Solana
 * Mobile Wallet Adapter session. A call to start reserves an id in WalletOperations and queues
 * associate on a single worker thread. associate opens the wallet app, gets authorization, and for
 * login or link fetches a server challenge, checks it, has the wallet sign it and posts the proof;
 * for transactions it has the wallet sign and send the payload. The JSON result goes to
 * operations.complete, and Godot polls it with wallet_operation_ready and wallet_take_result. The
 * shared status field tracks the current operation's progress, and cancellation is checked through
 * requireActive between steps.
 */
package dev.ixvalia.seekerbound.wallet

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.solana.mobilewalletadapter.common.protocol.SessionProperties
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

class GodotWalletPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * Written by both the worker and the calling threads, so it is volatile; it holds the progress
     * of whichever operation currentId names, and wallet_metadata reports it.
     */
    @Volatile
    private var status = "ready"
    private val operations = WalletOperations()
    /**
     * Ids come from this counter even when a start is refused, so an id is never handed out twice.
     */
    private val sequence = AtomicInteger()
    /**
     * start, wallet_cancel and onMainDestroy hold this lock, so closing, currentId and
     * currentFuture always change together.
     */
    private val dispatchLock = Any()
    private var closing = false
    @Volatile private var currentId = 0
    @Volatile private var currentFuture: Future<*>? = null
    /**
     * One thread and a queue of one allow at most one running task and one waiting task; a further
     * submit throws RejectedExecutionException.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue<Runnable>(1)
    )

    override fun getPluginName() = "SeekerboundWalletV1"

    @UsedByGodot
    fun wallet_login_start(cookie: String): Int = start("login", cookie, "")

    @UsedByGodot
    fun wallet_link_start(cookie: String): Int = start("link", cookie, "")

    @UsedByGodot
    fun wallet_transaction_start(cookie: String, transaction: String): Int =
        start("transaction", cookie, transaction)

    /**
     * Returns the new operation id, or -1 when the request is refused; on success the caller polls
     * with that id.
     */
    private fun start(mode: String, cookie: String, payload: String): Int {
        synchronized(dispatchLock) {
            val id = sequence.incrementAndGet()
            // Ids above 43564 are refused, which keeps WALLET_REQUEST + id at most 65535 (21971 +
            // 43564). An empty cookie is allowed only for login, and payloads longer than 1700
            // characters are refused. reserve runs last, so no slot is taken when an earlier check
            // fails.
            if (
                closing ||
                id > 43564 ||
                !WalletProof.validCookie(cookie) ||
                (mode != "login" && cookie.isEmpty()) ||
                payload.length > 1700 ||
                !operations.reserve(id)
            ) return -1
            // Kept so the previous operation can become current again if the executor rejects this
            // task.
            val previousId = currentId
            currentId = id
            status = "opening-wallet"
            try {
                currentFuture = worker.submit {
                    // Every outcome becomes a JSON object: exceptions map to failure statuses, and
                    // a LinkageError, raised when a library class cannot be linked at run time,
                    // maps to unsupported-sdk.
                    val result = try {
                        associate(id, cookie, mode, payload)
                    } catch (e: ActivityNotFoundException) {
                        failure("no-wallet")
                    } catch (e: CancellationException) {
                        failure("cancelled")
                    } catch (e: InterruptedException) {
                        failure("cancelled")
                    } catch (e: LinkageError) {
                        failure("unsupported-sdk")
                    } catch (e: Exception) {
                        failure("unavailable")
                    }
                    val json = result.toString()
                    val completed = operations.complete(id, json)
                    // status changes only if this operation is still the current one. If complete
                    // returns false, status shows cancelled instead of the result's own status.
                    if (currentId == id) status = if (completed) result.optString("status", "unavailable") else "cancelled"
                }
            } catch (e: RejectedExecutionException) {
                // Releases the slot taken by reserve, because the task will never run to complete
                // it, and hands current back to the operation that still runs or waits.
                operations.cancel(id)
                currentId = previousId
                status = "busy"
                return -1
            }
            return id
        }
    }

    /**
     * Called before and after each blocking step, so a cancelled operation stops at the next check
     * with a CancellationException, which start turns into "cancelled".
     */
    private fun requireActive(id: Int) {
        if (!operations.active(id)) throw CancellationException()
    }

    private fun failure(name: String): JSONObject {
        Log.i("SeekerboundWallet", "failure=$name")
        return JSONObject().put("ok", false).put("status", name)
    }

    /**
     * Polls in slices of at most 250 ms so a cancel is noticed quickly. A 20000 ms limit means up
     * to 80 get calls. On timeout it throws TimeoutException without cancelling the future, and
     * start reports that as "unavailable".
     */
    private fun <T> waitFor(id: Int, future: Future<T>, timeoutMs: Long): T {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (true) {
            requireActive(id)
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) throw TimeoutException()
            try {
                return future.get(minOf(remaining, 250L), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
            }
        }
    }

    private fun associate(id: Int, cookie: String, mode: String, payload: String): JSONObject {
        requireActive(id)
        val activity = getActivity() ?: return failure("unavailable")
        val started = SystemClock.elapsedRealtime()
        // In transaction mode the account and the payload are checked before the wallet is opened.
        // The account must be registered with a decodable linked address, and the decoded bytes
        // must pass WalletTransaction.valid for that address. Bad Base64 gives
        // invalid-transaction.
        val linkedAddress = when (mode) {
            "transaction" -> {
                val account = exchange(id, "/api/account", JSONObject(), cookie)
                if (account.code != 200 || !account.body.optBoolean("registered")) {
                    return failure("account-required")
                }
                val address = account.body.optString("walletAddress", "")
                if (WalletProof.decodeAddress(address) == null) return failure("link-required")
                if (!WalletTransaction.valid(
                        try {
                            Base64.decode(payload, Base64.NO_WRAP)
                        } catch (e: Exception) {
                            return failure("invalid-transaction")
                        },
                        WalletProof.decodeAddress(address)!!
                    )
                ) return failure("invalid-transaction")
                address
            }
            else -> null
        }
        val scenario = LocalAssociationScenario(RPC_TIMEOUT_MS)
        var client: MobileWalletAdapterClient? = null
        var authToken: String? = null
        try {
            val intent = LocalAssociationIntentCreator.createAssociationIntent(
                null, scenario.port, scenario.session
            )
            // startActivityForResult must run on the UI thread, and this future carries its
            // success or exception back to the worker.
            val opened = CompletableFuture<Unit>()
            activity.runOnUiThread {
                try {
                    requireActive(id)
                    // The request code carries the operation id so the activity result can be matched to it.
                    activity.startActivityForResult(intent, WALLET_REQUEST + id)
                    opened.complete(Unit)
                } catch (error: Exception) {
                    opened.completeExceptionally(error)
                }
            }
            try {
                waitFor(id, opened, 20000)
            } catch (error: ExecutionException) {
                val cause = error.cause
                if (cause is ActivityNotFoundException) throw cause
                throw error
            }
            // scenario.start() completes once the wallet connects back to the local session, and
            // then gives the client used for every later request.
            client = waitFor(id, scenario.start(), 35000)
            status = "authorizing"
            // Sessions on protocol V1 get the chain identifier through the longer authorize
            // overload, and other sessions get the cluster name.
            val authorization = if (
                scenario.session.sessionProperties.protocolVersion ==
                SessionProperties.ProtocolVersion.V1
            ) {
                waitFor(
                    id,
                    client.authorize(IDENTITY, ICON, "Seekerbound", "solana:mainnet", null, null, null, null),
                    RPC_TIMEOUT_MS.toLong()
                )
            } else {
                waitFor(
                    id,
                    client.authorize(IDENTITY, ICON, "Seekerbound", "mainnet-beta"),
                    RPC_TIMEOUT_MS.toLong()
                )
            }
            authToken = authorization.authToken
            // The first account's 32-byte public key becomes the address for every later check. It
            // is copied, so the bytes cannot change under later use.
            val address = authorization.accounts.firstOrNull()?.publicKey?.copyOf()
            if (address == null || address.size != 32) return failure("invalid-wallet")
            status = "requesting-challenge"
            val walletAddress = WalletProof.encodeAddress(address)
            // The wallet must be the account's linked wallet. The account is fetched again to
            // catch a change during approval, and the flow stops once 60 seconds have passed since
            // associate began.
            if (mode == "transaction") {
                if (walletAddress != linkedAddress) return failure("wrong-wallet")
                val account = exchange(id, "/api/account", JSONObject(), cookie)
                if (account.code != 200 || !account.body.optBoolean("registered") ||
                    account.body.optString("walletAddress") != walletAddress
                ) return failure("account-changed")
                if (SystemClock.elapsedRealtime() - started > 60000L) {
                    return failure("transaction-expired")
                }
                requireActive(id)
                status = "awaiting-transaction"
                val submitted = waitFor(
                    id,
                    client.signAndSendTransactions(arrayOf(Base64.decode(payload, Base64.NO_WRAP)), null),
                    RPC_TIMEOUT_MS.toLong()
                )
                requireActive(id)
                // A valid result has exactly one signature of 64 bytes, which is returned
                // Base64-encoded.
                val signature = submitted.signatures.singleOrNull() ?: return failure("invalid-transaction-result")
                if (signature.size != 64) return failure("invalid-transaction-result")
                return JSONObject()
                    .put("ok", true)
                    .put("status", "submitted")
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            }
            val challengePath = if (mode == "link") "/api/wallet-link-challenge" else "/api/wallet-login-challenge"
            val params = JSONObject().put("address", walletAddress)
            val challengeReply = exchange(id, challengePath, params, cookie)
            if (challengeReply.code != 200) {
                return failure(if (challengeReply.code == 429) "rate-limited" else "challenge-unavailable")
            }
            val body = challengeReply.body
            val expires = body.opt("expires")
            // expires must be an integral number. Infinity fails the abs check, NaN fails because
            // NaN.toLong() is 0, and 1.5 fails because 1.5 becomes 1 and 1.0 != 1.5.
            if (body.opt("address") !is String || body.opt("message") !is String || expires !is Number ||
                abs(expires.toDouble()) > Double.MAX_VALUE || expires.toDouble() != expires.toLong().toDouble()
            ) return failure("invalid-challenge")
            val challenge = WalletChallenge(
                body.getString("address"), body.getString("message"), expires.toLong()
            )
            // Derives a clock from the server's Date header and the request's start and receive
            // times; without one the challenge cannot be checked, so it is rejected.
            val clock = WalletClock.fromReply(
                challengeReply.serverDateUtc,
                challenge.expires,
                challengeReply.startedElapsed,
                challengeReply.receivedElapsed
            ) ?: return failure("invalid-challenge")
            // Link and login challenges are checked by different validators, each against the
            // authorized address and the derived current time.
            if (
                mode == "link" &&
                !WalletLinkProof.validChallenge(challenge, address, clock.now(SystemClock.elapsedRealtime()))
            ) return failure("invalid-challenge")
            if (mode != "link" &&
                !WalletProof.validChallenge(challenge, address, clock.now(SystemClock.elapsedRealtime()))
            ) return failure("invalid-challenge")

            requireActive(id)
            status = "awaiting-signature"
            val signed = waitFor(
                id,
                client.signMessagesDetached(
                    arrayOf(challenge.message.toByteArray(Charsets.UTF_8)),
                    arrayOf(address)
                ),
                RPC_TIMEOUT_MS.toLong()
            )
            // The wallet must return exactly one message, one signature and one address; anything
            // else counts as an invalid proof.
            val result = signed.messages.singleOrNull() ?: return failure("invalid-proof")
            val signature = result.signatures.singleOrNull() ?: return failure("invalid-proof")
            val signedAddress = result.addresses.singleOrNull() ?: return failure("invalid-proof")
            // The signature is checked on the device before it is sent, using the message the
            // wallet reports it signed.
            val accepted = if (mode == "link") {
                WalletLinkProof.validSignature(
                    challenge,
                    address,
                    signedAddress,
                    result.message,
                    signature,
                    clock.now(SystemClock.elapsedRealtime())
                )
            } else {
                WalletProof.validSignature(
                    challenge,
                    address,
                    signedAddress,
                    result.message,
                    signature,
                    clock.now(SystemClock.elapsedRealtime())
                )
            }
            if (!accepted) return failure("invalid-proof")

            requireActive(id)
            status = "signing-in"
            val completionParams = JSONObject()
                .put("address", walletAddress)
                .put("message", challenge.message)
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            val completionPath = if (mode == "link") "/api/wallet-link" else "/api/wallet-sign-in"
            val completion = exchange(id, completionPath, completionParams, cookie)
            requireActive(id)
            // The body's "ok" must be the boolean true. A sign-in must also return at least one
            // Set-Cookie line, which goes back to Godot as "headers".
            if (completion.code == 200 && completion.body.opt("ok") == true) {
                if (mode == "link") return JSONObject().put("ok", true).put("status", "linked")
                if (completion.headers.isEmpty()) return failure("invalid-session")
                return JSONObject()
                    .put("ok", true)
                    .put("status", "signed-in")
                    .put("headers", JSONArray(completion.headers))
            }
            // HTTP 429 maps to rate-limited and 409 to link-conflict; every other reply maps to
            // sign-in-rejected.
            return failure(
                if (completion.code == 429) "rate-limited" else if (completion.code == 409) "link-conflict" else "sign-in-rejected"
            )
        } finally {
            // Clears any interrupt left by cancel(true), so the bounded get calls below can still
            // wait. Deauthorize and close each get at most 2 seconds, and their failures are
            // ignored.
            Thread.interrupted()
            if (client != null && authToken != null) {
                try {
                    client.deauthorize(authToken).get(2, TimeUnit.SECONDS)
                } catch (e: Exception) {
                }
            }
            try {
                scenario.close().get(2, TimeUnit.SECONDS)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Besides the response, it keeps the server Date value (-1 when absent) and the elapsed-clock
     * times around the request, which WalletClock.fromReply needs.
     */
    private class Reply(
        val code: Int,
        val body: JSONObject,
        val headers: List<String>,
        val serverDateUtc: Long,
        val startedElapsed: Long,
        val receivedElapsed: Long
    )

    /**
     * Sends a JSON POST to one of the listed paths; any other path throws
     * IllegalArgumentException. Each blocking step is followed by a requireActive check so a
     * cancel takes effect mid-request.
     */
    private fun exchange(id: Int, path: String, body: JSONObject, cookie: String): Reply {
        require(path in setOf("/api/account", "/api/wallet-login-challenge", "/api/wallet-sign-in",
            "/api/wallet-link-challenge", "/api/wallet-link"))
        requireActive(id)
        val started = SystemClock.elapsedRealtime()
        val connection = URL("https://wallet-game.example" + path).openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a redirect comes back as its own status code with
            // that reply's body.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Origin", "https://wallet-game.example")
            connection.setRequestProperty("Content-Type", "application/json")
            if (cookie.isNotEmpty()) connection.setRequestProperty("Cookie", cookie)
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(payload.size)
            requireActive(id)
            connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            requireActive(id)
            // For codes outside 200 to 299 the error stream is read; if there is none, the body
            // becomes "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val replyBody = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2048)
                // Reads in 2 KB chunks and throws once the body would pass 16384 bytes. A body
                // that is not JSON makes the JSONObject constructor below throw, and the operation
                // ends as "unavailable".
                while (true) {
                    requireActive(id)
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (output.size() + count > 16384) throw IOException("Reply too large")
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            } ?: "{}"
            // The header map can have a null key for the status line, so that key is skipped.
            // Set-Cookie is matched in any case and each value gets its header name back.
            val headers = connection.headerFields
                .filterKeys { it != null && it.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatMap { it.orEmpty() }
                .map { "Set-Cookie: $it" }
            if (headers.size > 16 || headers.sumOf { it.length } > 16384) {
                throw IOException("Reply headers too large")
            }
            Log.i("SeekerboundWallet", "endpoint=$path http=$code")
            return Reply(code, JSONObject(replyBody), headers, connection.getHeaderFieldDate("Date", -1), started, SystemClock.elapsedRealtime())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Pollable by Godot; operations.ready decides when the id has a result.
     */
    @UsedByGodot
    fun wallet_operation_ready(id: Int): Boolean = operations.ready(id)

    /**
     * When no result can be taken yet, it returns a pending status instead of null.
     */
    @UsedByGodot
    fun wallet_take_result(id: Int): String = operations.take(id)
        ?: JSONObject().put("ok", false).put("status", "pending").toString()

    @UsedByGodot
    fun wallet_cancel(id: Int) {
        synchronized(dispatchLock) {
            if (operations.cancel(id) && currentId == id) {
                status = "cancelled"
                currentFuture?.cancel(true)
                worker.purge()
            }
        }
    }

    /**
     * A snapshot for Godot: the current status, the pending and result counts, and fixed
     * capability flags.
     */
    @UsedByGodot
    fun wallet_metadata(): String = JSONObject()
        .put("schema", "seekerbound.native-wallet-status.v1")
        .put("status", status)
        .put("pending", operations.pendingCount())
        .put("results", operations.resultCount())
        .put("sdk", "mobile-wallet-adapter-clientlib:2.1.1")
        .put("origin", "https://wallet-game.example")
        .put("tokenPersistence", false)
        .put("transactions", true)
        .put("walletAuthorization", "per-request")
        .put("linkedWalletRequired", true)
        .toString()

    /**
     * Turns the request code back into an id. A wallet activity closed with RESULT_CANCELED
     * cancels the matching active operation; other result codes are ignored, since results arrive
     * through the session.
     */
    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val id = requestCode - WALLET_REQUEST
        if (id > 0 && id == currentId && resultCode == Activity.RESULT_CANCELED && operations.active(id)) {
            wallet_cancel(id)
        }
    }

    /**
     * Setting closing makes start refuse every later call. shutdownNow interrupts the running task
     * and drops any queued one.
     */
    override fun onMainDestroy() {
        synchronized(dispatchLock) {
            closing = true
            operations.close()
            currentFuture?.cancel(true)
            worker.shutdownNow()
            status = "closed"
        }
    }

    companion object {
        /**
         * The limit used for the session and for each authorize, sign or send wait.
         */
        private const val RPC_TIMEOUT_MS = 90000
        private const val WALLET_REQUEST = 21971
        private val IDENTITY: Uri = Uri.parse("https://wallet-game.example")
        private val ICON: Uri = Uri.parse("favicon.ico")
    }
}
