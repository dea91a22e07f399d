// Stand-in for the wallet app that the wallet plug-in opens: a plain wallet with its own Ed25519 key
// pair that joins the plug-in's association and signs for real. Solana's network is not rebuilt: a
// sent transaction's signature is the one this wallet made.
package dev.ixvalia.seekerbound.standin

import android.content.Intent
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizationResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizedAccount
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignAndSendTransactionsResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignMessagesResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignedMessage
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario
import com.solana.mobilewalletadapter.common.protocol.SessionProperties
import dev.ixvalia.seekerbound.wallet.WalletProof
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class StandInWallet : MobileWalletAdapterClient.Wallet {
    private val secret = Ed25519PrivateKeyParameters(SecureRandom())
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    val publicKey: ByteArray = secret.generatePublicKey().encoded
    val address = WalletProof.encodeAddress(publicKey)

    /** Opens as the wallet's activity would for the intent the plug-in started: joins its association. */
    fun open(intent: Intent): Boolean {
        val uri = intent.data?.takeIf { it.scheme == "solana-wallet" } ?: return false
        val port = uri.getQueryParameter("port")?.toIntOrNull() ?: return false
        val token = uri.getQueryParameter("association") ?: return false
        return LocalAssociationScenario.join(port, token, SessionProperties.ProtocolVersion.V1, this)
    }

    fun sign(bytes: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, secret)
        update(bytes, 0, bytes.size)
        generateSignature()
    }

    override fun authorize(identityName: String, chain: String) =
        AuthorizationResult(UUID.randomUUID().toString().also(tokens::add), arrayOf(AuthorizedAccount(publicKey.copyOf())))

    override fun signMessages(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult {
        require(addresses.all { it.contentEquals(publicKey) }) { "Not this wallet's account" }
        return SignMessagesResult(messages.map { SignedMessage(it, arrayOf(sign(it)), arrayOf(publicKey.copyOf())) }.toTypedArray())
    }

    /** Signs each transaction's message, the bytes after its signature slots (fewer than 128 here). */
    override fun signAndSendTransactions(transactions: Array<ByteArray>) = SignAndSendTransactionsResult(
        transactions.map { sign(it.copyOfRange(1 + 64 * it[0], it.size)) }.toTypedArray()
    )

    override fun deauthorize(authToken: String) { tokens.remove(authToken) }
}
