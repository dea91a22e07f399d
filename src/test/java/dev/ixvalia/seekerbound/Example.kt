package dev.ixvalia.seekerbound

import dev.ixvalia.seekerbound.audio.SeekerboundAudioPlugin
import dev.ixvalia.seekerbound.session.SeekerboundSecureSessionPlugin
import dev.ixvalia.seekerbound.wallet.GodotWalletPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's example: starts the host and calls each plug-in as a game would. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        GodotTestHost.start()
        println("plug-ins: " + GodotPluginRegistry.getPluginRegistry().allPlugins.map { it.pluginName }.sorted())
        println("wallet_metadata: " + GodotTestHost.plugin<GodotWalletPlugin>("SeekerboundWalletV1").wallet_metadata())
        val session = GodotTestHost.plugin<SeekerboundSecureSessionPlugin>("SeekerboundSecureSessionV1")
        println("session_status: " + session.session_status())
        println("capabilities: " + GodotTestHost.plugin<SeekerboundAudioPlugin>("SeekerboundAudioV1").capabilities())
        val id = session.session_self_test()
        while (!session.session_operation_ready(id)) Thread.sleep(10)
        println("session_self_test: " + session.session_take_result(id))
    }
}
