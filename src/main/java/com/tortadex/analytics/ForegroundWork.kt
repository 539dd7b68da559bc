package com.tortadex.analytics

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/**
 * Runs [block] only while the host activity is STARTED, restarting it each time the activity
 * starts again. [onStop] is invoked whenever the work is cancelled or fails.
 */
@Composable
fun ForegroundWork(
    vararg keys: Any?,
    onStop: () -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
) {
    val lifecycle = (LocalContext.current as ComponentActivity).lifecycle
    // Lets each run use the newest lambdas without restarting the effect on recomposition.
    val currentBlock by rememberUpdatedState(block)
    val releaseBlock by rememberUpdatedState(onStop)

    LaunchedEffect(lifecycle, *keys) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                currentBlock()
                // Keeps the block suspended after it returns, so onStop runs only when the
                // activity stops or the effect is cancelled, not as soon as the work finishes.
                awaitCancellation()
            } finally {
                releaseBlock()
            }
        }
    }
}
