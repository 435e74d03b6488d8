/*
 * Stores four untyped slots whose meaning depends on the constructor used, and runs several roles
 * over them: an emoji metadata table built from a font reader's buffer, a per-component animation
 * spec, callback and handler registration with an event dispatcher, a clone step that fills in
 * saved credentials and retries when the network is down, nested-scroll fling forwarding, and a
 * keyed service store. Each method casts the slots to the types its role needs, so a method works
 * only on an instance whose slots were filled for that role, either by a matching constructor or
 * by its own lazy setup. The animation methods cache their output vectors in the slots and return
 * the same object on every call.
 */
package unnamed

import android.graphics.Typeface
import java.io.File
import java.net.URI
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.TypeIntrinsics
import kotlinx.coroutines.CoroutineScope
import org.eclipse.jgit.errors.TransportException

public class EmojiSpanTable : Vectorized, VectorizedDecay {
    /**
     * Slot one, by role: the font reader, service registry, per-index animations, decay spec,
     * mirror lookup function or scroll node.
     */
    @JvmField
    public var first: Any? = null

    /**
     * Slot two, by role: the code-point chars, service factory, cached value vector, event
     * dispatcher, app services or fallback scroll node.
     */
    @JvmField
    public var second: Any? = null

    /**
     * Slot three, by role: the span cache, extras, cached velocity vector, delay function, handler
     * set or scope provider.
     */
    @JvmField
    public var third: Any? = null

    /**
     * Slot four, by role: the typeface, lock token, cached end-velocity vector, callback set or
     * clone function.
     */
    @JvmField
    public var fourth: Any? = null

    public constructor(typeface: Typeface, metadataList: FontReader) {
        this.fourth = typeface
        this.first = metadataList
        this.third = SpanCache(1024)
        // Reads the length of the flatbuffer vector stored in field 6.
        val capacityOffset: Int = metadataList.fieldOffset(6)
        val capacity: Int
        if (capacityOffset != 0) {
            val vectorPosition = capacityOffset + metadataList.position
            // The int stored at the field is an offset relative to its own position, so adding
            // vectorPosition gives the vector start, whose first int is the element count.
            val vectorStart = metadataList.buffer.getInt(vectorPosition) + vectorPosition
            capacity = metadataList.buffer.getInt(vectorStart)
        } else {
            capacity = 0
        }

        // Two chars are reserved per entry because toChars writes a supplementary code point as a
        // surrogate pair at index*2; a single-char id fills only the first slot and leaves the
        // second as zero.
        this.second = CharArray(capacity * 2)
        val countOffset: Int = metadataList.fieldOffset(6)
        val count: Int
        if (countOffset != 0) {
            val vectorPosition = countOffset + metadataList.position
            val vectorStart = metadataList.buffer.getInt(vectorPosition) + vectorPosition
            count = metadataList.buffer.getInt(vectorStart)
        } else {
            count = 0
        }

        for (index in 0 until count) {
            val entry: GlyphEntry = GlyphEntry(this, index)
            val idItem: MetadataItem = entry.metadataItem()
            val idOffset: Int = idItem.fieldOffset(4)
            // Field 4 of each entry's metadata is read as its code point, or 0 when the field is
            // absent.
            Character.toChars(
                if (idOffset != 0) idItem.buffer.getInt(idOffset + idItem.position) else 0,
                this.second as CharArray,
                index * 2
            )
            val lengthItem: MetadataItem = entry.metadataItem()
            val lengthOffset: Int = lengthItem.fieldOffset(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val vectorPosition = lengthOffset + lengthItem.position
                val vectorStart = lengthItem.buffer.getInt(vectorPosition) + vectorPosition
                codepointsLength = lengthItem.buffer.getInt(vectorStart)
            } else {
                codepointsLength = 0
            }

            // An entry whose field-16 vector is absent or empty aborts the whole constructor with
            // IllegalArgumentException.
            require(codepointsLength > 0) { "invalid metadata codepoint length" }

            val rootNode: SpanCache = this.third as SpanCache
            val endItem: MetadataItem = entry.metadataItem()
            val endOffset: Int = endItem.fieldOffset(16)
            val endLength: Int
            if (endOffset != 0) {
                val vectorPosition = endOffset + endItem.position
                val vectorStart = endItem.buffer.getInt(vectorPosition) + vectorPosition
                endLength = endItem.buffer.getInt(vectorStart)
            } else {
                endLength = 0
            }

            // The entry is inserted over the range 0 to length-1, so a field-16 vector of 3
            // elements gives put(entry, 0, 2).
            rootNode.put(entry, 0, endLength - 1)
        }
    }

    /**
     * Service-store setup; the KeyToken placed in fourth is the lock that getOrCreateInstance
     * synchronizes on.
     */
    public constructor(
        registry: ServiceRegistry,
        factory: ServiceFactory,
        extras: Extras
    ) {
        this.first = registry
        this.second = factory
        this.third = extras
        this.fourth = KeyToken(3)
    }

    /**
     * Stores the wrapped animation in first through the single-value constructor, leaving the
     * three output-vector slots null so the update methods create them on first use.
     */
    public constructor(anim: Alpha) : this(IndexedAnimations(4, anim))

    public constructor(value: Any?) {
        this.first = value
    }

    public constructor() {
        this.third = ScopeCallback(9, this)
    }

    /**
     * Leaves all four slots null.
     */
    public constructor(variant: Int)

    /**
     * Returns the longest per-component duration, so the vector animation lasts until its slowest
     * component ends; durations of 300 and 500 give 500, and an empty vector gives 0.
     */
    public override fun getMaxDuration(initialValue: AnimVector, targetValue: AnimVector, initialVelocity: AnimVector): Long {
        val size: Int = initialValue.length()
        var maxDuration: Long = 0L

        for (index in 0 until size) {
            maxDuration = Math.max(
                maxDuration,
                (this.first as IndexedAnimations).animationAt(index)
                    .durationNanos(initialValue.get(index), targetValue.get(index), initialVelocity.get(index))
            )
        }

        return maxDuration
    }

    public override fun updateVelocity(
        playTimeNanos: Long,
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector
    ): AnimVector {
        // The vector is created once and then reused, so each call overwrites the vector returned
        // by the previous call, and a caller that keeps a result must copy it.
        if (this.third == null) {
            this.third = initialVelocity.newVector()
        }

        val velocityVector: AnimVector = this.third as AnimVector
        // The loop runs over the cached vector's length, which the first call's initialVelocity
        // fixes.
        for (index in 0 until velocityVector.length()) {
            velocityVector.set(
                index,
                (this.first as IndexedAnimations).animationAt(index)
                    .velocityFromNanos(playTimeNanos, initialValue.get(index), targetValue.get(index), initialVelocity.get(index))
            )
        }

        return velocityVector
    }

    public override fun updateValue(
        playTimeNanos: Long,
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector
    ): AnimVector {
        // Same reuse as updateVelocity, but cached in second, so values and velocities never share
        // a vector.
        if (this.second == null) {
            this.second = initialValue.newVector()
        }

        val valueVector: AnimVector = this.second as AnimVector
        for (index in 0 until valueVector.length()) {
            valueVector.set(
                index,
                (this.first as IndexedAnimations).animationAt(index)
                    .valueFromNanos(playTimeNanos, initialValue.get(index), targetValue.get(index), initialVelocity.get(index))
            )
        }

        return valueVector
    }

    public override fun updateEndVelocity(
        initialValue: AnimVector,
        targetValue: AnimVector,
        initialVelocity: AnimVector
    ): AnimVector {
        // Cached in fourth, separate from the value and velocity vectors.
        if (this.fourth == null) {
            this.fourth = initialVelocity.newVector()
        }

        val endVelocityVector: AnimVector = this.fourth as AnimVector
        for (index in 0 until endVelocityVector.length()) {
            endVelocityVector.set(
                index,
                (this.first as IndexedAnimations).animationAt(index)
                    .endVelocity(initialValue.get(index), targetValue.get(index), initialVelocity.get(index))
            )
        }

        return endVelocityVector
    }

    public fun addCallback(input: Event) {
        // The set drops duplicates, so each input is registered only once, and always at priority
        // -1.
        if ((this.fourth as LinkedHashSet<Any>).add(input)) {
            (this.second as EventDispatcher).register(this, input, -1)
        }
    }

    /**
     * Adds new callback with specified priority
     */
    public fun addWithPriority(callback: Callback, priority: Int) {
        // Only priorities 0 and 1 are accepted here; -1 is left to addCallback.
        if (priority != 1 && priority != 0) {
            throw IllegalArgumentException("Unsupported priority value: $priority")
        } else {
            if ((this.fourth as LinkedHashSet<Any>).add(callback)) {
                (this.second as EventDispatcher).register(this, callback, priority)
            }
        }
    }

    /**
     * Clones the repository, using stored credentials when the request has no token.
     * Authentication failures over https yield a request with the token cleared.
     */
    public suspend fun intercept(request: CloneRequest, onProgress: (CloneProgress) -> Unit): Any {
        // Stored credentials are looked up by URL only when the request carries no token; an
        // explicit token always wins.
        val saved: Mirror? = if (request.token.isBlank()) {
            (this.first as (String) -> Mirror?)(request.url)
        } else {
            null
        }
        val target: CloneRequest = if (saved != null) {
            request.copy(username = saved.username, token = saved.token)
        } else {
            request
        }

        val file: File = try {
            // Retries on network loss happen inside cloneWithRetry; only its final failure reaches
            // the checks below.
            cloneWithRetry(target, onProgress) as File
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network outages are rethrown unchanged, never turned into a credentials prompt.
            if (!NetworkErrors.isNetworkUnavailable(e)) {
                // A URL that URI cannot parse counts as not https, so its failure is rethrown.
                val isHttps: Boolean = runCatching {
                    URI(request.url.trim()).scheme == "https"
                }.getOrDefault(false)
                if (isHttps) {
                    // At most 8 throwables of the cause chain are searched, which also stops a
                    // cyclic chain.
                    val causes: List<Throwable> = generateSequence<Throwable>(e) { it.cause }.take(8).toList()
                    val messages: String = causes.joinToString(" ") { it.message.orEmpty() }.lowercase(Locale.ROOT)
                    val authMarkers: List<String> = listOf(
                        "not authorized", "unauthorized", "authentication", "credentials",
                        "authorization", "access denied", "forbidden", "permission denied", "401", "403", "404",
                        "repository not found"
                    )
                    // A bare "not found" counts only alongside a TransportException in the chain,
                    // while "404" and "repository not found" count on their own.
                    val authFailure: Boolean = authMarkers.any { messages.contains(it) } ||
                        (causes.any { it is TransportException } && messages.contains("not found"))
                    if (authFailure) {
                        // Built from the caller's request, not the one filled with stored
                        // credentials, so the caller asks again without the saved token.
                        return CredentialsRequired(request.copy(token = ""))
                    }
                }
            }
            throw e
        }

        // Checks the caller's token, so credentials that came from storage are never saved again.
        if (request.saveCredentials && !request.token.isBlank()) {
            (this.second as AppServices).credentialManager.store
                .saveCredential(request.url, request.username, request.token)
        }
        return ClonedRepository(file)
    }

    /**
     * Runs the clone, retrying up to twice while the network or DNS is unavailable.
     */
    public suspend fun cloneWithRetry(request: CloneRequest, onProgress: (CloneProgress) -> Unit): Any? {
        // At most three attempts run: attempt 0 and 1 may be retried after a network outage, and
        // attempt 2 rethrows any failure.
        var attempt = 0
        while (true) {
            if (attempt >= 3) {
                error("Clone retry limit exceeded")
            }
            try {
                return (this.fourth as suspend (CloneRequest, (CloneProgress) -> Unit) -> Any?)(request, onProgress)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!NetworkErrors.isNetworkUnavailable(e) || attempt == 2) {
                    throw e
                }
                val retry = attempt + 1
                onProgress(CloneProgress("Waiting for network / DNS; retry $retry/2", 0, 0))
                (this.third as suspend (Long) -> Unit)(retry * 1500L)
                attempt++
            }
        }
    }

    public fun startEvent(input: Event, event: GestureEvent?) {
        val dispatcher: EventDispatcher = this.second as EventDispatcher
        // Starts only while no priority is active, so a start during an ongoing event is ignored.
        if (dispatcher.activePriority == 0) {
            val handler: EventHandler? = dispatcher.findHandler(-1)
            dispatcher.activeHandler = handler
            dispatcher.activePriority = -1
            dispatcher.activeInput = input

            // With a null event the active handler and input are still set, but nobody is
            // notified.
            if (event != null) {
                handler?.onStarted(event)
                dispatcher.state.update(null, EventStarted(event))
            }
        }
    }

    /**
     * Offers the remaining fling velocity to the parent node, or to the connection when there is no parent.
     */
    public suspend fun sumChildOffsets(consumed: Long, available: Long): ScrollVelocity {
        val parent: ScrollNode? = (this.first as ScrollNode?)?.parentNode()
        val velocity: Long
        // Without a parent the fling goes to the node in second; a missing node or result counts
        // as zero velocity.
        if (parent == null) {
            velocity = (this.second as ScrollNode?)?.onPostFling(consumed, available)?.packedValue ?: 0L
        } else {
            velocity = (this.first as ScrollNode?)?.parentNode()?.onPostFling(consumed, available)?.packedValue ?: 0L
        }

        return ScrollVelocity(velocity)
    }

    public suspend fun awaitChildOffset(available: Long): ScrollVelocity {
        val parent: ScrollNode? = (this.first as ScrollNode?)?.parentNode()
        // Only a parent can consume velocity before the fling; without one nothing is consumed.
        val velocity: Long = if (parent == null) {
            0L
        } else {
            parent.onPreFling(available).packedValue
        }
        return ScrollVelocity(velocity)
    }

    public fun getNestedScope(): CoroutineScope {
        // The provider returns null until a scope exists, and then this call throws
        // IllegalStateException.
        val scope: CoroutineScope? = (this.third as () -> CoroutineScope?)()
        if (scope != null) {
            return scope
        } else {
            error("in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.")
        }
    }

    public fun updateSpringVelocity(
        playTimeNanos: Long,
        initialValue: AnimVector,
        initialVelocity: AnimVector
    ): AnimVector {
        if (this.third == null) {
            this.third = initialValue.newVector()
        }

        val velocityVector: AnimVector = this.third as AnimVector
        for (index in 0 until velocityVector.length()) {
            val decaySpec: SplineDecaySpec = this.first as SplineDecaySpec
            val startVelocity: Float = initialVelocity.get(index)
            // The decay spline is timed in milliseconds, so play time is converted before taking
            // the fraction.
            val playTimeMillis: Long = playTimeNanos / 1000000L
            val flingInfo: FlingInfo = decaySpec.flingCalculator.flingInfo(startVelocity)
            val duration: Long = flingInfo.duration
            val coefficient: Float = FlingSpline.flingPosition(
                if (duration > 0L) playTimeMillis.toFloat() / duration else 1.0f
            ).velocityCoefficient
            velocityVector.set(
                index,
                Math.signum(flingInfo.initialVelocity) * coefficient * flingInfo.distance / duration * 1000.0f
            )
        }

        return velocityVector
    }

    public fun getOrCreateInstance(key: ServiceKey, name: String): Service {
        // The lock makes the lookup, the creation and the replacement atomic, so two callers with
        // the same name don't both create an instance.
        synchronized(this.fourth as KeyToken) {
            val existing: Service? = (this.first as ServiceRegistry).map.get(name)
            val type: Class<*> = key.type
            // Types listed in the arity table are matched by function arity; other types by
            // isInstance, with primitive types boxed first. A missing instance never passes
            // isInstance, so it is created.
            val arity: Int? = ServiceKey.arities.get(type)
            val matches: Boolean = if (arity != null) {
                TypeIntrinsics.isFunctionOfArity(existing, arity)
            } else {
                (if (type.isPrimitive) type.kotlin.javaObjectType else type).isInstance(existing)
            }

            if (matches) {
                val instance: Service = existing as Service
                val factory: ServiceFactory = this.second as ServiceFactory
                // Only a SavedStateFactory with a lifecycle attaches saved-state handling to a
                // reused instance.
                if (factory is SavedStateFactory) {
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        HandleAttacher.attachIfNeeded(instance, factory.registry, lifecycle)
                    }
                }
                return instance
            } else {
                // The extras are copied before the name is added, so the shared extras in third
                // stay unchanged.
                val extras: MutableExtras = MutableExtras(this.third as Extras)
                extras.map.put(ServiceKey.nameKey, name)
                val factory: ServiceFactory = this.second as ServiceFactory

                // A factory that lacks create(key, extras) falls back to createFromClass, then to
                // createDefault with the type alone.
                val created: Service = try {
                    factory.create(key, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        factory.createFromClass(key.type, extras)
                    } catch (e1: AbstractMethodError) {
                        factory.createDefault(key.type)
                    }
                }

                // A stored instance of the wrong type is replaced and then cleared.
                val previous: Service? = (this.first as ServiceRegistry).map.put(name, created)
                previous?.clear()
                return created
            }
        }
    }

    public companion object {
        /**
         * Registers [handler] with the dispatcher held by [table].
         */
        @JvmStatic
        public fun registerHandler(table: EmojiSpanTable, handler: EventHandler) {
            // A handler already in the set is ignored silently; otherwise it must not belong to
            // another dispatcher.
            if ((table.third as LinkedHashSet<Any>).add(handler)) {
                val dispatcher: EventDispatcher = table.second as EventDispatcher
                if (handler.dispatcher == null) {
                    // Added at the front, so the most recently registered handler comes first.
                    dispatcher.handlers.addFirst(handler)
                    handler.dispatcher = table
                    dispatcher.refresh()
                    return
                }
                throw IllegalArgumentException("Handler '$handler' is already registered with a dispatcher")
            }
        }
    }
}
