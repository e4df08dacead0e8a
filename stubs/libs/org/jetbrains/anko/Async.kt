// Stand-in for Anko's doAsync/uiThread (org.jetbrains.anko:anko-commons is not served here),
// written from this app's callers: only the members they call.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Holds the receiver strongly, so uiThread always runs its block, unlike Anko, which keeps it
 * weakly and skips the block once the receiver is gone.
 */
class AnkoAsyncContext<T>(val receiver: T)

private val background = Executors.newCachedThreadPool()

/** Runs the task off the main thread. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<*> {
    val context = AnkoAsyncContext(this)
    return background.submit { context.task() }
}

/** Runs the block on the main thread with the receiver that started the task. */
fun <T> AnkoAsyncContext<T>.uiThread(block: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { block(receiver) }
}
