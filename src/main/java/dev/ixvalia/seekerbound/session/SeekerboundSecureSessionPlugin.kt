/*
 * Exposes session restore, save, clear and a device self-test to Godot as asynchronous operations.
 * Each call reserves an id in SessionOperations under dispatchLock and runs its work on one
 * background thread, which stores the resulting JSON string. Godot then polls
 * session_operation_ready with that id and collects the string with session_take_result or drops
 * it with session_discard_result. A returned id of -1 means the plugin is closing or too many
 * results are outstanding. status keeps the status of the last completed operation for
 * session_status.
 */
package dev.ixvalia.seekerbound.session

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

/** Thin Godot bridge for the authenticated ciphertext-only session vault. */
class SeekerboundSecureSessionPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * A single thread runs the operations one at a time in submission order, so vault calls never
     * overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val sequence = AtomicInteger()
    /**
     * Makes reserve-and-execute atomic with respect to onMainDestroy, so no task reaches the
     * executor after shutdown, where execute would throw RejectedExecutionException.
     */
    private val dispatchLock = Any()
    private val operations = SessionOperations()
    private var closing = false
    @Volatile private var status = "ready"

    override fun getPluginName(): String = "SeekerboundSecureSessionV1"

    /**
     * A new vault is built for each operation. The fixed alias and file name make every instance
     * reach the same key and blob.
     */
    private fun vault(): SessionVault {
        val context = requireNotNull(activity).applicationContext
        return SessionVault(
            keys = AndroidSessionKeys("seekerbound.session.v1"),
            blob = AndroidSessionBlob(context, "seekerbound-session-v1.enc"),
        )
    }

    private fun submit(operation: () -> JSONObject): Int = synchronized(dispatchLock) {
        val id = sequence.incrementAndGet()
        // The id is consumed even when this returns -1, so ids seen by Godot are not contiguous.
        if (closing || !operations.reserve(id)) return -1

        worker.execute {
            // Any exception, including a null activity, becomes an unavailable result instead of
            // escaping on the worker thread.
            val result = try {
                operation()
            } catch (_: Exception) {
                JSONObject()
                    .put("status", "unavailable")
                    .put("ok", false)
            }

            // complete returns false for discarded ids or after close. The result is then dropped
            // and status keeps its previous value.
            if (operations.complete(id, result.toString())) {
                status = result.optString(
                    "status",
                    "unavailable",
                )
            }
        }
        id
    }

    private fun result(value: VaultResult): JSONObject = JSONObject()
        .put("ok", value.ok)
        .put("status", value.status)

    @UsedByGodot
    fun session_restore(): Int = submit {
        val result = vault().restore()
        // cookie and expiresAt are added only when restore produced a session.
        result(result).also { response ->
            result.session?.let {
                response.put("cookie", it.cookie).put("expiresAt", it.expiresAt)
            }
        }
    }

    @UsedByGodot
    fun session_save(cookie: String, expiresAt: Long): Int = submit {
        result(vault().save(cookie, expiresAt))
    }

    @UsedByGodot
    fun session_clear(): Int = submit { result(vault().clear()) }

    @UsedByGodot
    fun session_operation_ready(id: Int): Boolean = operations.ready(id)

    @UsedByGodot
    fun session_discard_result(id: Int) = operations.discard(id)

    /**
     * A null from take, whether the id is unknown, still running, discarded or already taken, is
     * reported as pending.
     */
    @UsedByGodot
    fun session_take_result(id: Int): String =
        operations.take(id)
            ?: "{\"status\":\"pending\",\"ok\":false}"

    /**
     * keyStore, cipher, passwordStored and backupExcluded are fixed values written here, not read
     * from the key or the file.
     */
    @UsedByGodot
    fun session_status(): String = JSONObject()
        .put("schema", "seekerbound.secure-session-status.v1")
        .put("status", status)
        .put("pending", operations.pendingCount())
        .put("keyStore", "AndroidKeyStore")
        .put("cipher", "AES/GCM/NoPadding")
        .put("passwordStored", false)
        .put("backupExcluded", true)
        .toString()

    @UsedByGodot
    fun session_self_test(): Int = submit {
        val context = requireNotNull(activity).applicationContext
        val testKeys = AndroidSessionKeys("seekerbound.session.selftest.v1")
        val testBlob = AndroidSessionBlob(
            context,
            "seekerbound-session-selftest-v1.enc",
        )
        // now is in seconds and mutable. The vault's clock closure reads it, so the test can move
        // time forward without waiting.
        var now = System.currentTimeMillis() / 1_000
        val testVault = SessionVault(testKeys, testBlob, now = { now })
        val checks = JSONObject()

        // Clearing first keeps leftovers from an earlier run out of the checks.
        testVault.clear()
        try {
            checks.put(
                "save",
                testVault.save(
                    SYNTHETIC_COOKIE,
                    now + 600,
                ).ok,
            )

            // Checks that the raw stored bytes, read as UTF-8 text, do not contain the cookie.
            val ciphertext = testBlob.read() ?: ByteArray(0)
            checks.put(
                "ciphertextOnly",
                !String(ciphertext, Charsets.UTF_8).contains(SYNTHETIC_COOKIE),
            )
            // Fresh key and blob objects with the same alias and file name must restore the
            // cookie, which shows restore depends only on the persisted key and blob.
            checks.put(
                "newInstanceRestore",
                SessionVault(
                    AndroidSessionKeys("seekerbound.session.selftest.v1"),
                    AndroidSessionBlob(
                        context,
                        "seekerbound-session-selftest-v1.enc",
                    ),
                    now = { now },
                )
                    .restore()
                    .session
                    ?.cookie == SYNTHETIC_COOKIE,
            )

            // The clock moves 601 seconds past a save that expired at now + 600, one second beyond
            // expiry. The check expects the status expired and the blob removed.
            now += 601
            checks.put(
                "expiry",
                testVault.restore().status == "expired" &&
                    testBlob.read() == null,
            )

            checks.put(
                "resave",
                testVault.save(SYNTHETIC_COOKIE, now + 600).ok,
            )
            // Flipping the lowest bit of the last stored byte alters the ciphertext. The check
            // expects restore to report unavailable and delete the blob.
            val tampered = requireNotNull(testBlob.read())
            tampered[tampered.lastIndex] =
                (tampered.last().toInt() xor 1).toByte()
            testBlob.write(tampered)
            checks.put(
                "tamper",
                testVault.restore().status ==
                    "unavailable" &&
                    testBlob.read() == null,
            )

            testVault.save(SYNTHETIC_COOKIE, now + 600)
            // Only the key is removed, so the check expects the orphaned blob to be reported
            // unavailable and deleted.
            testKeys.delete()
            checks.put(
                "missingKey",
                testVault.restore().status ==
                    "unavailable" &&
                    testBlob.read() == null,
            )

            testVault.save(SYNTHETIC_COOKIE, now + 600)
            checks.put(
                "clear",
                testVault.clear().ok &&
                    testVault.restore().status == "empty",
            )

            // passed is true only if every recorded check is true.
            val passed = checks.keys().asSequence().all {
                checks.getBoolean(it)
            }
            JSONObject()
                .put("schema", "seekerbound.secure-session-device-test.v1")
                .put(
                    "status",
                    if (passed) "self-test-passed" else "self-test-failed",
                )
                .put("ok", passed)
                .put("checks", checks)
        } finally {
            // Runs even when a step throws, so test data never remains. The exception then reaches
            // submit and becomes an unavailable result.
            testVault.clear()
        }
    }

    /**
     * Holding dispatchLock means any submit either finishes before this block or sees closing and
     * returns -1. Queued tasks may still run after shutdown, but complete drops their results.
     */
    override fun onMainDestroy() {
        synchronized(dispatchLock) {
            closing = true
            operations.close()
            worker.shutdown()
        }
    }

    private companion object {
        const val SYNTHETIC_COOKIE =
            "__Host-anidraft_session=synthetic-device-test-only"
    }
}
