// Stand-in for Mobile Wallet Adapter's client library 2.1.1, which no registry here serves: just the
// members the wallet plug-in calls.
package com.solana.mobilewalletadapter.clientlib.scenario

import android.content.Intent
import android.net.Uri

object LocalAssociationIntentCreator {
    /** A solana-wallet: intent that tells a wallet where to join the association. */
    fun createAssociationIntent(endpointPrefix: Uri?, port: Int, session: LocalAssociationScenario.Session): Intent {
        val uri = (endpointPrefix ?: Uri.parse("solana-wallet:/")).buildUpon()
            .appendPath("v1").appendPath("associate").appendPath("local")
            .appendQueryParameter("association", session.associationToken)
            .appendQueryParameter("port", port.toString())
            .build()
        return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    }
}
