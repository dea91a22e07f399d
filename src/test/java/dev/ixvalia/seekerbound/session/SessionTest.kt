package dev.ixvalia.seekerbound.session

import dev.ixvalia.seekerbound.GodotTestHost
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val host = GodotTestHost.start()
    private val session = GodotTestHost.plugin<SeekerboundSecureSessionPlugin>("SeekerboundSecureSessionV1")
    private val cookie = "__Host-anidraft_session=abc.DEF-123"
    private val blob = File(host.get().noBackupFilesDir, "seekerbound-session-v1.enc")
    private fun dayAhead() = System.currentTimeMillis() / 1000 + 86_400

    private fun run(id: Int): JSONObject {
        assertTrue(id > 0)
        GodotTestHost.waitUntil { session.session_operation_ready(id) }
        return JSONObject(session.session_take_result(id))
    }

    @Before
    fun empty() = assertEquals("cleared", run(session.session_clear()).getString("status"))

    @Test
    fun saveRestoreAndClear() {
        val expiresAt = dayAhead()
        assertEquals("saved", run(session.session_save(cookie, expiresAt)).getString("status"))
        assertFalse(String(blob.readBytes(), Charsets.ISO_8859_1).contains("abc.DEF-123"))
        val restored = run(session.session_restore())
        assertEquals("restored", restored.getString("status"))
        assertEquals(cookie, restored.getString("cookie"))
        assertEquals(expiresAt, restored.getLong("expiresAt"))
        assertEquals("cleared", run(session.session_clear()).getString("status"))
        assertEquals("empty", run(session.session_restore()).getString("status"))
    }

    @Test
    fun statusAndSelfTest() {
        run(session.session_save(cookie, dayAhead()))
        val status = JSONObject(session.session_status())
        assertEquals("saved", status.getString("status"))
        assertEquals(0, status.getInt("pending"))
        assertEquals("AndroidKeyStore", status.getString("keyStore"))
        val test = run(session.session_self_test())
        assertEquals("self-test-passed", test.getString("status"))
        val checks = test.getJSONObject("checks")
        assertEquals(8, checks.length())
        checks.keys().forEach { assertTrue(it, checks.getBoolean(it)) }
    }

    @Test
    fun destroyRefusesLaterStarts() {
        host.pause().stop().destroy()
        assertEquals(-1, session.session_restore())
    }

    @Test
    fun invalidInputWipesWhatWasStored() {
        for ((value, expiresAt) in listOf(
            "session=abc" to dayAhead(),
            cookie to System.currentTimeMillis() / 1000,
            cookie to System.currentTimeMillis() / 1000 + SessionVault.MAX_AGE_SECONDS + 2,
        )) {
            run(session.session_save(cookie, dayAhead()))
            assertEquals("invalid", run(session.session_save(value, expiresAt)).getString("status"))
            assertFalse(blob.exists())
        }
    }

    @Test
    fun oversizedOrForeignBlobsAreWiped() {
        for (damage in listOf<(ByteArray) -> ByteArray>({ it + ByteArray(8192) }, { it.also { it[0] = 2 } })) {
            run(session.session_save(cookie, dayAhead()))
            blob.writeBytes(damage(blob.readBytes()))
            assertEquals("unavailable", run(session.session_restore()).getString("status"))
            assertFalse(blob.exists())
        }
    }

    @Test
    fun resultsAreReadOnceAndDiscardedOnesAreNotKept() {
        val id = session.session_restore()
        run(id)
        assertEquals("pending", JSONObject(session.session_take_result(id)).getString("status"))
        val discarded = session.session_restore()
        session.session_discard_result(discarded)
        run(session.session_restore())
        assertFalse(session.session_operation_ready(discarded))
    }

    @Test
    fun seventeenthUnreadOperationIsRefused() {
        val ids = List(16) { session.session_restore() }
        assertTrue(ids.all { it > 0 })
        assertEquals(-1, session.session_restore())
        run(ids[0])
        assertTrue(session.session_restore() > 0)
    }
}
