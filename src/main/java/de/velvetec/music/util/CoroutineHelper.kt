package de.velvetec.music.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Starts the block on the main thread.
 */
fun launchOnMain(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(Dispatchers.Main, block = block)

/**
 * Runs the block under the given context (the pool for blocking work by default) and suspends the caller
 * until its result is available.
 */
suspend fun <T> awaitWithContext(coroutineContext: CoroutineContext = Dispatchers.IO,
                                 block: suspend CoroutineScope.() -> T): T =
        GlobalScope.async(coroutineContext, block = block).await()

/**
 * Fire-and-forget work on the IO pool. In GlobalScope the job belongs to no lifecycle, so it runs
 * on after its caller is gone unless the returned Job is cancelled.
 */
fun launchInBackground(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(Dispatchers.IO, block = block)

/**
 * Starts the block on the given context and suspends the caller until it finishes, with no
 * result value.
 */
suspend fun joinWithContext(coroutineContext: CoroutineContext = Dispatchers.IO,
                            block: suspend CoroutineScope.() -> Unit) =
        GlobalScope.launch(coroutineContext, block = block).join()
