/*
 * Hosts the Compose UI and mirrors lifecycle signals into PreviewMemory: foreground follows
 * onStart and onStop, and reduced is set on certain trim-memory levels. A notification_id extra
 * from the launching or a later intent is held in state, passed to Workspace and cleared through
 * its callback.
 */
package com.tortadex.analytics

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new value from onNewIntent recomposes Workspace.
     */
    private var notificationId by mutableStateOf<String?>(null)

    override fun onStart() {
        super.onStart()
        PreviewMemory.foreground = true
    }

    override fun onStop() {
        PreviewMemory.foreground = false
        super.onStop()
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Catches running-low and critical levels in the foreground plus any level at or above
        // background; this method only sets reduced to true.
        if (
            level == TRIM_MEMORY_RUNNING_LOW ||
            level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= TRIM_MEMORY_BACKGROUND
        ) {
            PreviewMemory.reduced = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent's extras.
        setIntent(intent)
        notificationId = intent.getStringExtra("notification_id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationId = intent.getStringExtra("notification_id")

        setContent {
            // Runs after each successful composition, requesting light icons on both system bars.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = false
                controller.isAppearanceLightNavigationBars = false
            }

            TortadexTheme {
                Surface(Modifier.fillMaxSize(), color = Z.bg) {
                    Workspace(notificationId) { notificationId = null }
                }
            }
        }
    }
}
