/*
 * The event roles of EmojiSpanTable: handlers (inputs at priority -1, callbacks at 0 or 1), the
 * event they are told of, and the dispatcher that keeps them and the active event.
 */
package unnamed

public abstract class EventHandler {
    /**
     * The table that registered this handler, or null while it is free.
     */
    @JvmField
    public var dispatcher: EmojiSpanTable? = null

    public abstract fun onStarted(event: GestureEvent)
}

/**
 * An input handler, registered at priority -1.
 */
public abstract class Event : EventHandler()

/**
 * A callback, registered at priority 0 or 1.
 */
public abstract class Callback : EventHandler()

/**
 * The event handed on to the handlers.
 */
public open class GestureEvent

public data class EventStarted(@JvmField public val event: GestureEvent)

public class EventDispatcher {
    /**
     * The priority of the active event, 0 while none is active.
     */
    @JvmField
    public var activePriority: Int = 0

    @JvmField
    public var activeHandler: EventHandler? = null

    @JvmField
    public var activeInput: Event? = null

    @JvmField
    public val state: ObservableValue = ObservableValue(null)

    /**
     * Registered handlers, the most recent first.
     */
    @JvmField
    public val handlers: ArrayDeque<EventHandler> = ArrayDeque()

    private val priorities: MutableMap<EventHandler, Int> = HashMap()

    private val resolved: MutableMap<Int, EventHandler> = HashMap()

    public fun register(owner: EmojiSpanTable, handler: EventHandler, priority: Int) {
        priorities[handler] = priority
        EmojiSpanTable.registerHandler(owner, handler)
    }

    /**
     * Resolves, per priority, the first of [handlers] registered at it.
     */
    public fun refresh() {
        resolved.clear()
        for (handler in handlers) {
            val priority: Int = priorities[handler] ?: continue
            resolved.putIfAbsent(priority, handler)
        }
    }

    public fun findHandler(priority: Int): EventHandler? = resolved[priority]
}
