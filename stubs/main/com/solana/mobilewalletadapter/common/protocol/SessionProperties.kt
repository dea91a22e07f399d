// Stand-in for Mobile Wallet Adapter's client library 2.1.1, which no registry here serves: just the
// members the wallet plug-in calls. The protocol version that the joined wallet speaks.
package com.solana.mobilewalletadapter.common.protocol

class SessionProperties(val protocolVersion: ProtocolVersion) {
    enum class ProtocolVersion { LEGACY, V1 }
}
