/*
 * What SignInCoroutine case 4 observes: the signal channel that a settings observer feeds, the
 * iterator it drains, and the caller's sink for each animator duration scale.
 */
package unnamed

import android.database.ContentObserver
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator

/**
 * Sends a signal on [channel] for each change of the observed setting.
 */
class ScaleObserver(@JvmField val channel: Channel<Unit>) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        channel.trySend(Unit)
    }
}

class SignalIterator(channel: Channel<Unit>) {
    private val iterator: ChannelIterator<Unit> = channel.iterator()

    /**
     * Yields whether another signal came, or false once the channel is closed.
     */
    fun hasNext(continuation: Continuation<Any?>): Any? {
        val waiting: suspend () -> Any? = { iterator.hasNext() }
        return waiting.startCoroutineUninterceptedOrReturn(continuation)
    }

    fun next(): Unit = iterator.next()
}

/**
 * The caller's sink: returns when the value is taken, or COROUTINE_SUSPENDED and later resumes
 * [continuation].
 */
fun interface ValueSink {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

object AnimationScaleSettings {
    @JvmField
    val defaultScale: Float = 1.0f
}
