package dev.ixvalia.seekerbound

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import dev.ixvalia.seekerbound.standin.AndroidKeyStoreProvider
import java.security.Security
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The engine's part: an activity that owns a real Godot, which creates the plug-ins from the manifest. */
class GodotTestHost : Activity(), GodotHost {
    private val engine by lazy { Godot(this) }

    override fun getActivity() = this
    override fun getGodot() = engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device's key store is there before anything starts.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        engine.onCreate(this)
    }

    override fun onResume() { super.onResume(); engine.onResume(this) }
    override fun onPause() { engine.onPause(this); super.onPause() }
    override fun onDestroy() { engine.onDestroy(this); super.onDestroy() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        engine.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /** Starts the host as in a new process: Godot's registry is made anew and reads the manifest. */
        fun start(): ActivityController<GodotTestHost> {
            GodotPluginRegistry::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            return Robolectric.buildActivity(GodotTestHost::class.java).setup()
        }

        /** Waits up to ten seconds, running the main looper as the device would meanwhile. */
        fun waitUntil(condition: () -> Boolean) {
            val deadline = System.nanoTime() + 10_000_000_000L
            while (!condition()) {
                check(System.nanoTime() < deadline) { "Timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> plugin(name: String): T = GodotPluginRegistry.getPluginRegistry().getPlugin(name) as T
    }
}
