// Stand-in for Mobile Wallet Adapter's client library 2.1.1, which no registry here serves: just the
// members the wallet plug-in calls. Requests go to the wallet that joined the association, in this
// process, and answer as futures, as the real client's remote calls do.
package com.solana.mobilewalletadapter.clientlib.protocol

import android.net.Uri
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class MobileWalletAdapterClient(private val wallet: Wallet) {
    /** The wallet's end of a local association. */
    interface Wallet {
        fun authorize(identityName: String, chain: String): AuthorizationResult
        fun signMessages(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult
        fun signAndSendTransactions(transactions: Array<ByteArray>): SignAndSendTransactionsResult
        fun deauthorize(authToken: String)
    }

    class AuthorizedAccount(val publicKey: ByteArray)
    class AuthorizationResult(val authToken: String, val accounts: Array<AuthorizedAccount>)
    class SignedMessage(val message: ByteArray, val signatures: Array<ByteArray>, val addresses: Array<ByteArray>)
    class SignMessagesResult(val messages: Array<SignedMessage>)
    class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)

    fun authorize(identityUri: Uri, iconUri: Uri, identityName: String, chain: String, authToken: String?,
                  features: Array<String>?, addresses: Array<ByteArray>?, signInPayload: Any?): Future<AuthorizationResult> =
        call { wallet.authorize(identityName, chain) }

    fun authorize(identityUri: Uri, iconUri: Uri, identityName: String, cluster: String): Future<AuthorizationResult> =
        call { wallet.authorize(identityName, cluster) }

    fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): Future<SignMessagesResult> =
        call { wallet.signMessages(messages, addresses) }

    fun signAndSendTransactions(transactions: Array<ByteArray>, minContextSlot: Int?): Future<SignAndSendTransactionsResult> =
        call { wallet.signAndSendTransactions(transactions) }

    fun deauthorize(authToken: String): Future<Unit> = call { wallet.deauthorize(authToken) }

    private fun <T> call(request: () -> T): Future<T> = CompletableFuture.supplyAsync(request)
}
