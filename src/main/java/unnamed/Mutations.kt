/*
 * The prioritized mutation lock of SignInCoroutine cases 2 and 3: the priorities, the mutation
 * that records a caller's Job, the mutex holding the current mutation, and its suspending lock.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Compared by order: a later priority replaces an earlier one.
 */
enum class MutationPriority { Default, UserInput, PreventUserInput }

class Mutation(@JvmField val priority: MutationPriority, @JvmField val job: Job)

typealias PendingMutation = Mutation

typealias PriorityMutex = MutationMutex

class MutationMutex {
    @JvmField
    val current: AtomicReference<Mutation?> = AtomicReference(null)

    @JvmField
    val lock: LockMutex = LockMutex()

    companion object {
        /**
         * Makes [mutation] current, cancelling the Job of the one it replaces; a mutation below
         * the current priority is refused with CancellationException.
         */
        @JvmStatic
        fun install(mutex: MutationMutex, mutation: Mutation) {
            while (true) {
                val previous: Mutation? = mutex.current.get()
                if (previous != null && mutation.priority < previous.priority) {
                    throw CancellationException("Current mutation had a higher priority")
                }
                if (mutex.current.compareAndSet(previous, mutation)) {
                    previous?.job?.cancel(null)
                    return
                }
            }
        }
    }
}

/**
 * A kotlinx Mutex driven from continuation-passing code.
 */
class LockMutex {
    private val mutex: Mutex = Mutex()

    fun acquire(continuation: Continuation<Any?>): Any? {
        val locking: suspend () -> Any? = { mutex.lock(null) }
        return locking.startCoroutineUninterceptedOrReturn(continuation)
    }

    fun release(owner: Any?) {
        mutex.unlock(owner)
    }
}
