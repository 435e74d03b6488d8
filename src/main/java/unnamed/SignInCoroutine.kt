/*
 * Implements one resumable state machine that serves five different suspend lambdas, chosen by
 * caseIndex when the instance is built. Each constructor stores its captured arguments in the
 * generic fields, create copies them into a fresh instance for every call, and invoke runs that
 * copy's invokeSuspend. invokeSuspend branches on caseIndex and then on label, which records where
 * the last run suspended. A resumed run therefore restores its locals from the fields instead of
 * recomputing them. The same field holds different things depending on caseIndex and label: a
 * store, a lock, an iterator or an observable.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Settings
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * Body shared by several suspend lambdas; [caseIndex] selects which one runs:
 * 0 polls a pending GitHub device authorization, 1 starts a GitHub sign-in,
 * 2 and 3 run a block under a prioritized mutation lock, 4 emits the animator
 * duration scale whenever the observed setting changes.
 */
class SignInCoroutine : LambdaCoroutine, (Any?, Any?) -> Any? {
    /**
     * Suspension point of the current run: 0 before the first step, then 1 or 2 after suspending
     * at a specific call. Any other value on entry raises the 'resume before invoke' failure.
     */
    @JvmField
    var label: Int = 0
    /**
     * Fixed per instance and selects which of the five bodies invoke, create and invokeSuspend
     * run. Three constructors set 0, 1 or 4 directly, and the mutation-lock constructor takes 2 or
     * 3 from its caller.
     */
    @JvmField
    val caseIndex: Int
    /**
     * Holds the credential key in cases 0 and 1 and the ContentResolver in case 4. In cases 2 and
     * 3 it holds the mutex while the run waits for the lock, and null once the block runs.
     */
    @JvmField
    var resource: Any? = null
    /**
     * Holds an observable (pending session or error) in cases 0 and 1 and the observed Uri in case
     * 4. In cases 2 and 3 it first holds the scope handed to create, then the installed mutation.
     */
    @JvmField
    var subject: Any? = null
    /**
     * Captured arguments fixed at construction and carried by create into each new instance. Their
     * types depend on caseIndex: for example, primary is the busy flag in case 0, the session
     * holder in case 1 and the priority in cases 2 and 3.
     */
    @JvmField
    val primary: Any?
    @JvmField
    val secondary: Any?
    @JvmField
    val extra: Any?
    @JvmField
    var receiver: Any? = null
    /**
     * Spill slot for values that must survive a suspension: the device session in case 0, the lock
     * in cases 2 and 3 and the signal iterator in case 4. In case 1 it instead holds the UriOpener
     * passed to the constructor.
     */
    @JvmField
    var saved: Any? = null

    /**
     * Builds the sign-in starter (case 1). The opener goes in saved, the action in extra, and the
     * error, session and busy observables in subject, primary and secondary, matching what create and
     * invokeSuspend read back.
     */
    constructor(
        store: CredentialStore,
        key: String,
        opener: UriOpener,
        action: Action,
        error: ObservableValue,
        session: ObservableValue,
        busy: ObservableValue,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        caseIndex = 1
        receiver = store
        resource = key
        saved = opener
        extra = action
        subject = error
        primary = session
        secondary = busy
    }

    /**
     * Builds a mutation-lock body for case 2 or 3, with the caller passing index. mutex must be a
     * MutationMutex for 2 or a PriorityMutex for 3, because create casts secondary to that type.
     */
    constructor(
        priority: MutationPriority,
        mutex: Any?,
        block: SuspendBlock,
        completion: Continuation<Any?>?,
        index: Int
    ) : super(2, completion) {
        caseIndex = index
        primary = priority
        secondary = mutex
        extra = block
    }

    /**
     * Builds the device-authorization poller (case 0). pendingSession is read for the session to
     * poll, and onConnected must hold a two-argument function that receives the token.
     */
    constructor(
        store: CredentialStore,
        key: String,
        pendingSession: ObservableValue,
        busy: ObservableValue,
        status: ObservableValue,
        onConnected: ObservableValue,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        caseIndex = 0
        receiver = store
        resource = key
        subject = pendingSession
        primary = busy
        secondary = status
        extra = onConnected
    }

    /**
     * Builds the animator-scale flow body (case 4). The observer is registered on uri, and the
     * loop in invokeSuspend drains the channel.
     */
    constructor(
        resolver: ContentResolver,
        uri: Uri,
        observer: ScaleObserver,
        channel: Channel<Unit>,
        context: Context,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        caseIndex = 4
        resource = resolver
        subject = uri
        primary = observer
        secondary = channel
        extra = context
    }

    /**
     * Entry point for each call of the lambda: it creates a fresh copy bound to the given scope or
     * sink and starts it with a unit result, so this instance's label and spill fields are not
     * advanced by the call. Cases 0 to 3 take a scope and case 4 takes a ValueSink.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        val index = caseIndex
        when (index) {
            0 -> {
                val scope = value as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as SignInCoroutine).invokeSuspend(Unit)
            }
            1 -> {
                val scope = value as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as SignInCoroutine).invokeSuspend(Unit)
            }
            2 -> {
                val scope = value as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as SignInCoroutine).invokeSuspend(Unit)
            }
            3 -> {
                val scope = value as CoroutineScope
                return (create(completion as Continuation<Any?>, scope) as SignInCoroutine).invokeSuspend(Unit)
            }
            else -> {
                val sink = value as ValueSink
                return (create(completion as Continuation<Any?>, sink) as SignInCoroutine).invokeSuspend(Unit)
            }
        }
    }

    /**
     * Copies the captured arguments into a new instance whose label is 0. Cases 0 and 1 ignore
     * value, cases 2 and 3 keep the scope in subject so the Job can be read, and case 4 keeps the
     * sink in receiver.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val index = caseIndex
        when (index) {
            0 -> return SignInCoroutine(
                receiver as CredentialStore,
                resource as String,
                subject as ObservableValue,
                primary as ObservableValue,
                secondary as ObservableValue,
                extra as ObservableValue,
                completion
            )
            1 -> return SignInCoroutine(
                receiver as CredentialStore,
                resource as String,
                saved as UriOpener,
                extra as Action,
                subject as ObservableValue,
                primary as ObservableValue,
                secondary as ObservableValue,
                completion
            )
            2 -> {
                val coroutine = SignInCoroutine(
                    primary as MutationPriority,
                    secondary as MutationMutex,
                    extra as SuspendBlock,
                    completion,
                    2
                )
                // subject is read as the scope at label 0 and is later overwritten with the mutation.
                coroutine.subject = value
                return coroutine
            }
            3 -> {
                val coroutine = SignInCoroutine(
                    primary as MutationPriority,
                    secondary as PriorityMutex,
                    extra as SuspendBlock,
                    completion,
                    3
                )
                coroutine.subject = value
                return coroutine
            }
            else -> {
                val coroutine = SignInCoroutine(
                    resource as ContentResolver,
                    subject as Uri,
                    primary as ScaleObserver,
                    secondary as Channel<Unit>,
                    extra as Context,
                    completion
                )
                coroutine.receiver = value
                return coroutine
            }
        }
    }

    /**
     * Runs one step of the selected body and returns either its result or the suspension marker.
     * After a suspension the continuation calls back here with result, and label tells which call
     * produced it.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val index = caseIndex
        val suspended = COROUTINE_SUSPENDED
        when (index) {
            0 -> {
                val credentialKey = resource as String
                val store = receiver as CredentialStore
                val status = secondary as ObservableValue
                val pendingSession = subject as ObservableValue
                val busy = primary as ObservableValue
                val resumedFrom = label
                val session: DeviceCodeSession
                if (resumedFrom == 0) {
                    ResultChecks.throwOnFailure(result)
                    // With no pending session there is nothing to poll, so the run ends without
                    // touching busy.
                    session = pendingSession.value as DeviceCodeSession? ?: return Unit
                    // busy stays true until one of the two exit paths below resets it.
                    busy.value = true
                } else if (resumedFrom == 1) {
                    // Resuming after poll: the session was spilled to saved before suspending.
                    session = saved as DeviceCodeSession
                } else {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    try {
                        val polled: Any?
                        if (resumedFrom == 0) {
                            // The status, token and stop callbacks all capture this session, and
                            // the token check also gets the store and key.
                            val onStatus = StatusUpdateLambda(session, pendingSession, status, 7)
                            val onToken = TokenCheckLambda(session, store, credentialKey, pendingSession, 3)
                            // The session and label must be stored before poll, because poll may
                            // suspend and later resume this method with label 1.
                            saved = session
                            label = 1
                            // The session's expiresIn and interval values determine how long and
                            // how often the poller runs.
                            polled = DevicePoller(4).poll(
                                session.expiresIn,
                                session.interval,
                                onStatus,
                                onToken,
                                StopCheckLambda(session, null, 0),
                                this
                            )
                            if (polled === suspended) {
                                return suspended
                            }
                        } else {
                            ResultChecks.throwOnFailure(result)
                            // On resume the poll outcome arrives as result, and throwOnFailure
                            // rethrows a failure into the catches below.
                            polled = result
                        }
                        // A successful poll yields the access token string.
                        val token = polled as String
                        val current = pendingSession.value as DeviceCodeSession?
                        val currentCode = if (current != null) current.deviceCode else null
                        // The token is only kept while the polled session is still the pending one
                        if (currentCode == session.deviceCode) {
                            // Stores the token under the credential key and drops the saved
                            // pending session, so a later sign-in starts fresh. The onConnected
                            // callback then receives the same token-type name and token that were
                            // stored.
                            store.saveCredential(credentialKey, "x-access-token", token)
                            store.clearPending(credentialKey)
                            pendingSession.value = null
                            status.value = "GitHub connected."
                            ((extra as ObservableValue).value as (Any?, Any?) -> Any?).invoke("x-access-token", token)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation propagates without a status message, but the outer catch
                        // still resets busy.
                        throw e
                    } catch (e: AuthFlowException) {
                        // An auth-flow failure ends this code. The pending session is cleared
                        // everywhere so the next attempt requests a new one, and the exception
                        // message becomes the status.
                        store.clearPending(credentialKey)
                        pendingSession.value = null
                        status.value = e.message
                    } catch (e: Exception) {
                        // Other errors leave the pending session in the store and in
                        // pendingSession, so a retry polls the same code.
                        status.value = "The connection was interrupted. Your GitHub code is retained; retry the connection, not authorization."
                    }
                } catch (e: Throwable) {
                    // Any escaping throwable, including cancellation, resets busy before
                    // propagating.
                    busy.value = false
                    throw e
                }
                busy.value = false
                return Unit
            }
            1 -> {
                val error = subject as ObservableValue
                val busy = secondary as ObservableValue
                val resumedFrom = label
                if (resumedFrom == 0) {
                    ResultChecks.throwOnFailure(result)
                } else if (resumedFrom != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    try {
                        val response: Any?
                        if (resumedFrom == 0) {
                            // Clears any earlier error before the request. label is set before the
                            // call because the call may suspend.
                            error.value = null
                            label = 1
                            response = Singletons.deviceCodeRequest.requestDeviceCode(this)
                            if (response === suspended) {
                                return suspended
                            }
                        } else {
                            ResultChecks.throwOnFailure(result)
                            response = result
                        }
                        // The new session is saved as pending under the key and then published, so
                        // case 0 can later poll it.
                        val session = response as DeviceCodeSession
                        (receiver as CredentialStore).savePending(resource as String, session)
                        (primary as ObservableValue).value = session
                        // The verification address is opened for the user and then the action
                        // runs; both happen only after the session was stored.
                        (saved as UriOpener).open(LinkTarget(session.verificationUri))
                        (extra as Action).perform()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Unreachable-network errors get a fixed hint. Otherwise the exception
                        // message is shown, with a generic fallback when the message is null.
                        val message: String?
                        if (NetworkErrors.isUnreachable(e)) {
                            message = "Cannot reach GitHub. Check the phone's connection or Private DNS and try again."
                        } else {
                            message = e.message ?: "GitHub sign-in failed."
                        }
                        error.value = message
                    }
                } catch (e: Throwable) {
                    // busy is reset on every exit, including cancellation.
                    busy.value = false
                    throw e
                }
                busy.value = false
                return Unit
            }
            // Runs block while holding the lock, with its mutation registered in mutex.current.
            // label 1 means the run suspended waiting for the lock, and label 2 means it suspended
            // inside block.
            2 -> {
                var mutex = secondary as MutationMutex
                val lock: LockMutex
                val mutation: Mutation
                val outcome: Any?
                if (label == 2) {
                    // Resumed after block suspended: the mutex, lock and mutation were spilled
                    // before block was invoked.
                    mutex = receiver as MutationMutex
                    lock = saved as LockMutex
                    mutation = subject as Mutation
                    // A failed block result gets the same cleanup as a block that throws: clear
                    // the slot, release the lock, rethrow.
                    outcome = try {
                        ResultChecks.throwOnFailure(result)
                        result
                    } catch (error: Throwable) {
                        try {
                            val current = mutex.current
                            // Clear the slot unless another mutation already took it
                            while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
                            }
                            throw error
                        } catch (e: Throwable) {
                            // The lock is released even if clearing the slot fails, because the
                            // inner throw always lands in this catch.
                            lock.release(null)
                            throw e
                        }
                    }
                } else {
                    val block: SuspendBlock
                    if (label == 0) {
                        ResultChecks.throwOnFailure(result)
                        // The Job of the calling scope lets a later, stronger mutation cancel this
                        // one.
                        val scope = subject as CoroutineScope
                        val priority = primary as MutationPriority
                        val job = scope.coroutineContext.get(Job) as Job
                        mutation = Mutation(priority, job)
                        val current = mutex.current
                        var installed = false
                        // Installs this mutation as current. If its priority compares below the
                        // one in place, this call is cancelled; otherwise it replaces the old
                        // mutation. When the swap fails because current changed, the outer loop
                        // re-reads current and checks priority again.
                        while (!installed) {
                            val previous = current.get() as Mutation?
                            if (previous != null && mutation.priority.compareTo(previous.priority) < 0) {
                                throw CancellationException("Current mutation had a higher priority")
                            }
                            // Retry the swap while the previous mutation is still in place
                            do {
                                if (current.compareAndSet(previous, mutation)) {
                                    if (previous != null) {
                                        // Only the replaced mutation is cancelled, and only after
                                        // the swap succeeded, so a lost race cancels nothing.
                                        previous.job.cancel(null)
                                    }
                                    installed = true
                                    break
                                }
                            } while (current.get() === previous)
                        }
                        // Fields are spilled before acquire because acquire may suspend and resume
                        // with label 1.
                        lock = mutex.lock
                        block = extra as SuspendBlock
                        subject = mutation
                        saved = lock
                        receiver = block
                        resource = mutex
                        label = 1
                        if (lock.acquire(this) === suspended) {
                            return suspended
                        }
                    } else if (label == 1) {
                        // Resumed after acquiring the lock; the locals come back from the spill
                        // fields.
                        mutex = resource as MutationMutex
                        block = receiver as SuspendBlock
                        lock = saved as LockMutex
                        mutation = subject as Mutation
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // Before block runs, receiver switches from block to mutex and label becomes
                    // 2. A resume then goes to the label 2 branch, which expects that layout.
                    val invoked = try {
                        subject = mutation
                        saved = lock
                        receiver = mutex
                        resource = null
                        label = 2
                        block.invoke(this)
                    } catch (error: Throwable) {
                        try {
                            val current = mutex.current
                            // Clear the slot unless another mutation already took it
                            while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
                            }
                            throw error
                        } catch (e: Throwable) {
                            lock.release(null)
                            throw e
                        }
                    }
                    if (invoked === suspended) {
                        return suspended
                    }
                    outcome = invoked
                }
                // On normal completion this mutation is removed from current only if it is still
                // there, and then the lock is released. A newer mutation that replaced it is left
                // in place.
                try {
                    val current = mutex.current
                    do {
                        if (current.compareAndSet(mutation, null)) {
                            break
                        }
                    } while (current.get() === mutation)
                } catch (e: Throwable) {
                    lock.release(null)
                    throw e
                }
                lock.release(null)
                return outcome
            }
            // Follows the same protocol as case 2 for a PriorityMutex, except that installing the
            // pending mutation is handed to PriorityMutex.install. label 1 waits for the lock and
            // label 2 waits inside block.
            3 -> {
                var mutex = secondary as PriorityMutex
                val lock: LockMutex
                val pending: PendingMutation
                val outcome: Any?
                if (label == 2) {
                    mutex = receiver as PriorityMutex
                    lock = saved as LockMutex
                    pending = subject as PendingMutation
                    outcome = try {
                        ResultChecks.throwOnFailure(result)
                        result
                    } catch (error: Throwable) {
                        try {
                            val current = mutex.current
                            // Clear the slot unless another mutation already took it
                            while (!current.compareAndSet(pending, null) && current.get() === pending) {
                            }
                            throw error
                        } catch (e: Throwable) {
                            lock.release(null)
                            throw e
                        }
                    }
                } else {
                    val block: SuspendBlock
                    if (label == 1) {
                        mutex = resource as PriorityMutex
                        block = receiver as SuspendBlock
                        lock = saved as LockMutex
                        pending = subject as PendingMutation
                        ResultChecks.throwOnFailure(result)
                    } else if (label == 0) {
                        ResultChecks.throwOnFailure(result)
                        val scope = subject as CoroutineScope
                        val priority = primary as MutationPriority
                        val job = scope.coroutineContext.get(Job) as Job
                        pending = PendingMutation(priority, job)
                        // pending is handed to install before the lock is requested, and every
                        // exit path afterwards tries to remove it from current.
                        PriorityMutex.install(mutex, pending)
                        lock = mutex.lock
                        block = extra as SuspendBlock
                        subject = pending
                        saved = lock
                        receiver = block
                        resource = mutex
                        label = 1
                        if (lock.acquire(this) === suspended) {
                            return suspended
                        }
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // As in case 2, the spill layout changes before block runs so the label 2
                    // branch can restore it.
                    val invoked = try {
                        subject = pending
                        saved = lock
                        receiver = mutex
                        resource = null
                        label = 2
                        block.invoke(this)
                    } catch (error: Throwable) {
                        try {
                            val current = mutex.current
                            // Clear the slot unless another mutation already took it
                            while (!current.compareAndSet(pending, null) && current.get() === pending) {
                            }
                            throw error
                        } catch (e: Throwable) {
                            lock.release(null)
                            throw e
                        }
                    }
                    if (invoked === suspended) {
                        return suspended
                    }
                    outcome = invoked
                }
                // Removes pending from current if it is still there, then releases the lock once
                // on this path.
                try {
                    val current = mutex.current
                    do {
                        if (current.compareAndSet(pending, null)) {
                            break
                        }
                    } while (current.get() === pending)
                } catch (e: Throwable) {
                    lock.release(null)
                    throw e
                }
                lock.release(null)
                return outcome
            }
            else -> {
                // Registers the observer for the Uri, then reads the global animator duration
                // scale for each signal on the channel and emits it to sink. The observer is
                // unregistered on every exit, normal or failing.
                val observer = primary as ScaleObserver
                val resolver = resource as ContentResolver
                val iterator: SignalIterator
                val sink: ValueSink
                var hasNext: Any?
                if (label == 1) {
                    // Resumed from hasNext: result is the boolean that drives the loop.
                    iterator = saved as SignalIterator
                    sink = receiver as ValueSink
                    hasNext = try {
                        ResultChecks.throwOnFailure(result)
                        result
                    } catch (e: Throwable) {
                        resolver.unregisterContentObserver(observer)
                        throw e
                    }
                } else {
                    if (label == 2) {
                        // Resumed from emit: its value is discarded, and the next hasNext is
                        // requested below.
                        iterator = saved as SignalIterator
                        sink = receiver as ValueSink
                        try {
                            ResultChecks.throwOnFailure(result)
                        } catch (e: Throwable) {
                            resolver.unregisterContentObserver(observer)
                            throw e
                        }
                    } else if (label == 0) {
                        ResultChecks.throwOnFailure(result)
                        sink = receiver as ValueSink
                        // notifyForDescendants is false, so only changes to exactly this Uri are
                        // reported.
                        resolver.registerContentObserver(subject as Uri, false, observer)
                        iterator = try {
                            val channel = secondary as Channel<Unit>
                            SignalIterator(channel)
                        } catch (e: Throwable) {
                            resolver.unregisterContentObserver(observer)
                            throw e
                        }
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // Sink and iterator are spilled and label is set to 1 before hasNext, because
                    // hasNext may suspend.
                    hasNext = try {
                        receiver = sink
                        saved = iterator
                        label = 1
                        iterator.hasNext(this)
                    } catch (e: Throwable) {
                        resolver.unregisterContentObserver(observer)
                        throw e
                    }
                    if (hasNext === suspended) {
                        return suspended
                    }
                }
                try {
                    // Each change signal re-reads the current animator duration scale
                    while (hasNext as Boolean) {
                        // The signal's own value is discarded; the code only uses it as a cue to
                        // read the setting again.
                        iterator.next()
                        val context = extra as Context
                        // Falls back to 1.0 when the setting is not defined, so in that case each
                        // signal emits 1.0.
                        val scale = Settings.Global.getFloat(
                            context.contentResolver,
                            Settings.Global.ANIMATOR_DURATION_SCALE,
                            AnimationScaleSettings.defaultScale
                        )
                        // label 2 tells the next resume that emit has finished, after which
                        // hasNext is requested.
                        receiver = sink
                        saved = iterator
                        label = 2
                        if (sink.emit(scale, this) === suspended) {
                            return suspended
                        }
                        receiver = sink
                        saved = iterator
                        label = 1
                        hasNext = iterator.hasNext(this)
                        if (hasNext === suspended) {
                            return suspended
                        }
                    }
                } catch (e: Throwable) {
                    resolver.unregisterContentObserver(observer)
                    throw e
                }
                // A false hasNext means the channel ended, so the observer is unregistered and the
                // flow completes.
                resolver.unregisterContentObserver(observer)
                return Unit
            }
        }
    }
}
