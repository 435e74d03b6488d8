/*
 * The coroutine base that SignInCoroutine runs on: the continuation it implements, the failure
 * check its state machine calls, the observable values it reports through, and the caller's
 * block type. Suspending work is handed on to real Kotlin suspend code, which resumes the
 * lambda as its continuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A value that callers read and that the coroutines publish to.
 */
class ObservableValue(initial: Any?) {
    @Volatile
    @JvmField
    var value: Any? = initial

    /**
     * Sets [value] when [expected] is null or equals the current value; returns whether it did.
     */
    @Synchronized
    fun update(expected: Any?, value: Any?): Boolean {
        if (expected != null && expected != this.value) {
            return false
        }
        this.value = value
        return true
    }
}

/**
 * A suspend lambda written by hand: [resumeWith] runs [invokeSuspend] with the resumed value, or
 * with a [ResultChecks.Failure] holding the exception, and hands its outcome on to the completion
 * unless it suspended again. [arity] is the lambda's parameter count, as Kotlin's own lambdas keep it.
 */
abstract class LambdaCoroutine(
    @JvmField val arity: Int,
    @JvmField val completion: Continuation<Any?>?
) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome: Result<Any?> = try {
            val value: Any? = invokeSuspend(result.getOrElse { ResultChecks.Failure(it) })
            if (value === COROUTINE_SUSPENDED) {
                return
            }
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}

object ResultChecks {
    /**
     * The marker that a failed resume hands to invokeSuspend.
     */
    class Failure(@JvmField val exception: Throwable)

    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) {
            throw result.exception
        }
    }
}

object Singletons {
    /**
     * The client that requests new device codes when a sign-in starts.
     */
    @JvmField
    val deviceCodeRequest: DevicePoller = DevicePoller(0)
}

/**
 * The caller's block: returns its result, or COROUTINE_SUSPENDED and later resumes [continuation].
 */
fun interface SuspendBlock {
    fun invoke(continuation: Continuation<Any?>): Any?
}
