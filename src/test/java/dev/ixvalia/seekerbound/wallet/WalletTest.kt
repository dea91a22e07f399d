package dev.ixvalia.seekerbound.wallet

import android.app.Activity
import android.util.Base64
import dev.ixvalia.seekerbound.GodotTestHost
import dev.ixvalia.seekerbound.standin.GameServer
import dev.ixvalia.seekerbound.standin.StandInWallet
import java.io.ByteArrayOutputStream
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val host = GodotTestHost.start()
    private val activity = shadowOf(host.get())
    private val plugin = GodotTestHost.plugin<GodotWalletPlugin>("SeekerboundWalletV1")
    private val server = GameServer()
    private val wallet = StandInWallet()
    private val cookie = "__Host-anidraft_session=player-one"

    @After
    fun stop() = server.close()

    private fun started(): ShadowActivity.IntentForResult {
        GodotTestHost.waitUntil { activity.peekNextStartedActivityForResult() != null }
        return activity.nextStartedActivityForResult
    }

    private fun result(id: Int, opens: Boolean = true): JSONObject {
        assertTrue(id > 0)
        if (opens) assertTrue(wallet.open(started().intent))
        GodotTestHost.waitUntil { plugin.wallet_operation_ready(id) }
        return JSONObject(plugin.wallet_take_result(id))
    }

    private fun status(id: Int, opens: Boolean = true) = result(id, opens).getString("status")

    /** A legacy transaction paid by payer: one signature slot, two keys, one instruction. */
    private fun transaction(payer: ByteArray) = ByteArrayOutputStream().apply {
        write(1); write(ByteArray(64)); write(byteArrayOf(1, 0, 1, 2)); write(payer); write(ByteArray(64) { 3 })
        write(byteArrayOf(1, 1, 1, 0, 2, 5, 5))
    }.toByteArray()

    @Test
    fun signsInWithTheLinkedWallet() {
        server.addAccount("__Host-anidraft_session=other", wallet.address)
        val signedIn = result(plugin.wallet_login_start(""))
        assertEquals("signed-in", signedIn.getString("status"))
        val line = signedIn.getJSONArray("headers").getString(0)
        assertTrue(line, line.startsWith("Set-Cookie: __Host-anidraft_session="))
        assertEquals(wallet.address, server.account(line.substringAfter(": ").substringBefore(";")).getString("walletAddress"))
    }

    @Test
    fun linksTheWalletToTheAccount() {
        server.addAccount(cookie)
        assertEquals("linked", status(plugin.wallet_link_start(cookie)))
        assertEquals(wallet.address, server.account(cookie).getString("walletAddress"))
    }

    @Test
    fun signsAndSendsATransaction() {
        server.addAccount(cookie, wallet.address)
        val bytes = transaction(wallet.publicKey)
        val submitted = result(plugin.wallet_transaction_start(cookie, Base64.encodeToString(bytes, Base64.NO_WRAP)))
        assertEquals("submitted", submitted.getString("status"))
        val message = bytes.copyOfRange(65, bytes.size)
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(wallet.publicKey, 0)); update(message, 0, message.size) }
        assertTrue(verifier.verifySignature(Base64.decode(submitted.getString("signature"), Base64.NO_WRAP)))
    }

    @Test
    fun cancelsWhileTheWalletIsToAnswer() {
        val cancelled = plugin.wallet_login_start("")
        started()
        plugin.wallet_cancel(cancelled)
        assertEquals("cancelled", JSONObject(plugin.wallet_metadata()).getString("status"))
        val closed = plugin.wallet_login_start("")
        host.get().godot.onActivityResult(started().requestCode, Activity.RESULT_CANCELED, null)
        GodotTestHost.waitUntil { JSONObject(plugin.wallet_metadata()).getInt("pending") == 0 }
        assertFalse(plugin.wallet_operation_ready(cancelled) || plugin.wallet_operation_ready(closed))
        assertEquals("cancelled", JSONObject(plugin.wallet_metadata()).getString("status"))
    }

    @Test
    fun metadataAndShutDown() {
        val metadata = JSONObject(plugin.wallet_metadata())
        assertEquals("ready", metadata.getString("status"))
        assertEquals("mobile-wallet-adapter-clientlib:2.1.1", metadata.getString("sdk"))
        host.pause().stop().destroy()
        assertEquals("closed", JSONObject(plugin.wallet_metadata()).getString("status"))
        assertEquals(-1, plugin.wallet_login_start(""))
    }

    @Test
    fun refusedStarts() {
        assertEquals(-1, plugin.wallet_login_start("session=abc"))
        assertEquals(-1, plugin.wallet_link_start(""))
        val running = plugin.wallet_login_start("")
        assertTrue(running > 0)
        assertEquals(-1, plugin.wallet_login_start(""))
        shadowOf(host.get().application).checkActivities(true)
        assertEquals("no-wallet", status(running, opens = false))
    }

    @Test
    fun transactionsNeedTheLinkedWalletAndAWellFormedTransaction() {
        server.addAccount(cookie)
        val payload = Base64.encodeToString(transaction(wallet.publicKey), Base64.NO_WRAP)
        assertEquals("link-required", status(plugin.wallet_transaction_start(cookie, payload), opens = false))
        val other = StandInWallet()
        server.addAccount(cookie, other.address)
        val truncated = Base64.encodeToString(transaction(other.publicKey).copyOf(150), Base64.NO_WRAP)
        assertEquals("invalid-transaction", status(plugin.wallet_transaction_start(cookie, truncated), opens = false))
        val others = Base64.encodeToString(transaction(other.publicKey), Base64.NO_WRAP)
        assertEquals("wrong-wallet", status(plugin.wallet_transaction_start(cookie, others)))
    }

    @Test
    fun linkConflictsAndForeignChallengesAreRefused() {
        server.addAccount("__Host-anidraft_session=holder", wallet.address)
        server.addAccount(cookie)
        assertEquals("link-conflict", status(plugin.wallet_link_start(cookie)))
        server.challengeAddress = StandInWallet().address
        assertEquals("invalid-challenge", status(plugin.wallet_login_start("")))
    }
}
