/*
 * Checks SignInCoroutine in two roles: cases 2 and 3 run a block under a MutationMutex at a given
 * priority, and the duration-scale case turns content-observer signals into emitted setting
 * values. mutate wraps a suspending body as a SuspendBlock and starts the case with a scope on the
 * caller's context. The lock tests run two mutations against one mutex, using CompletableDeferred
 * gates to fix which one holds the lock. Every test runs under a ten-second timeout.
 */
package unnamed

import android.provider.Settings
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInLockAndScaleTest {
    /**
     * Both case indexes must meet the same rules.
     */
    private val indexes = listOf(2, 3)

    /** A lost wake-up fails the test instead of hanging it. */
    private fun test(body: suspend CoroutineScope.() -> Unit): Unit = runBlocking { withTimeout(10_000, body) }

    /**
     * Passes value and the caller's continuation straight to invoke, which either returns the
     * result or suspends.
     */
    private suspend fun SignInCoroutine.run(value: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> invoke(value, c.intercepted()) }

    /** Runs [body] under [mutex] through case [index] with [priority], scoped to the caller's Job. */
    private suspend fun mutate(
        index: Int, mutex: MutationMutex, priority: MutationPriority, body: suspend () -> Any?
    ): Any? {
        // startCoroutineUninterceptedOrReturn runs body on the given continuation and returns
        // either its result or the suspension marker.
        val block = SuspendBlock { c -> body.startCoroutineUninterceptedOrReturn(c) }
        val context = currentCoroutineContext()
        return SignInCoroutine(priority, mutex, block, null, index).run(CoroutineScope(context))
    }

    @Test
    fun blockRunsUnderLockAndHigherPriorityReplacesCurrent() = test {
        for (index in indexes) {
            val mutex = MutationMutex()
            val result = async {
                mutate(index, mutex, MutationPriority.UserInput) {
                    // While the body runs, current holds its priority and the Job of the calling
                    // async coroutine.
                    val current = mutex.current.get()!!
                    assertEquals(MutationPriority.UserInput, current.priority)
                    assertSame(coroutineContext[Job], current.job)
                    yield()
                    "done"
                }
            }
            assertEquals("done", result.await())
            // Finishing the block clears current.
            assertNull(mutex.current.get())

            val events = mutableListOf<String>()
            val entered = CompletableDeferred<Unit>()
            val first = launch {
                mutate(index, mutex, MutationPriority.UserInput) {
                    events += "first"
                    entered.complete(Unit)
                    try { awaitCancellation() } finally { events += "first cancelled" }
                }
            }
            // Waits until first holds the lock, so second has to take it over rather than acquire
            // it free.
            entered.await()
            val second = mutate(index, mutex, MutationPriority.PreventUserInput) {
                events += "second"
                assertEquals(MutationPriority.PreventUserInput, mutex.current.get()!!.priority)
                42
            }
            assertEquals(42, second)
            assertTrue(first.isCancelled)
            // The cancellation of first, including its finally block, completes before the body of
            // second starts.
            assertEquals(listOf("first", "first cancelled", "second"), events)
            assertNull(mutex.current.get())
        }
    }

    @Test
    fun lowerPriorityIsRefusedAndFailureFreesLock() = test {
        for (index in indexes) {
            val mutex = MutationMutex()
            val entered = CompletableDeferred<Unit>()
            val holder = launch {
                mutate(index, mutex, MutationPriority.UserInput) { entered.complete(Unit); awaitCancellation() }
            }
            entered.await()
            try {
                // A Default request while UserInput holds the lock fails with a
                // CancellationException and leaves the holder running.
                mutate(index, mutex, MutationPriority.Default) { fail("must not run") }
                fail("expected refusal")
            } catch (e: CancellationException) {
                assertEquals("Current mutation had a higher priority", e.message)
            }
            assertTrue(holder.isActive)
            // Cancelling the holder frees the lock and clears current.
            holder.cancel()
            holder.join()
            assertNull(mutex.current.get())

            // A throw before and after the block's first suspension both clear current and unlock.
            for (suspendFirst in listOf(false, true)) {
                try {
                    mutate(index, mutex, MutationPriority.Default) {
                        if (suspendFirst) yield()
                        throw IllegalStateException("boom")
                    }
                    fail("expected failure")
                } catch (e: IllegalStateException) {
                    assertEquals("boom", e.message)
                }
                assertNull(mutex.current.get())
                // The next mutation getting the lock shows that the failure unlocked the mutex.
                assertEquals("next", mutate(index, mutex, MutationPriority.Default) { "next" })
            }
        }
    }

    @Test
    fun scaleFlowEmitsSettingOnEachSignalAndUnregistersOnClose() = test {
        val context = RuntimeEnvironment.getApplication()
        val resolver = context.contentResolver
        val uri = Settings.Global.getUriFor("animator_duration_scale")
        // The observer is built on this signal channel, the test also sends on it directly, and
        // closing it ends the flow.
        val channel = Channel<Unit>(Channel.UNLIMITED)
        val observer = ScaleObserver(channel)
        val template = SignInCoroutine(resolver, uri, observer, channel, context, null)
        // A rendezvous channel makes emit suspend until the test takes the value.
        val received = Channel<Any?>()
        val sink = ValueSink { value, c ->
            (suspend { received.send(value); Unit }).startCoroutineUninterceptedOrReturn(c)
        }
        // yield lets the flow register its observer on the setting's URI before the check.
        val flow = async { template.run(sink) }
        yield()
        assertTrue(shadowOf(resolver).getContentObservers(uri).contains(observer))

        channel.send(Unit)
        // A signal emits the current setting, which is 1.0 before any write.
        assertEquals(1.0f, received.receive())
        for (scale in listOf(0.5f, 2.0f)) {
            // Each write notifies the observer and yields one emission carrying the new value.
            Settings.Global.putFloat(resolver, "animator_duration_scale", scale)
            assertEquals(scale, received.receive())
        }

        channel.close()
        assertEquals(Unit, flow.await())
        // Closing the channel ends the flow with Unit and removes the observer.
        assertTrue(shadowOf(resolver).getContentObservers(uri).isEmpty())
    }
}
