/*
 * Checks three roles of EmojiSpanTable. With an EventDispatcher in second, it registers gesture
 * handlers and starts events. With ScrollNode objects in first and second, it routes fling
 * velocities to a parent node or a fallback. With a ServiceRegistry and a factory, it creates,
 * reuses and replaces named services. The Input, Listener and Node fakes return values that show
 * which object handled a call, and each service test checks both what the factory received and
 * what the registry stores.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Event callbacks, the nested-scroll fling and the keyed service store. */
class EventsScrollServicesTest {
    /**
     * Records every start event it receives, so a test can tell which input was notified.
     */
    private class Input : Event() {
        val started: MutableList<GestureEvent> = mutableListOf()
        override fun onStarted(event: GestureEvent) {
            started += event
        }
    }

    private class Listener : Callback() {
        override fun onStarted(event: GestureEvent) = Unit
    }

    /**
     * Places the dispatcher in second and two empty insertion-ordered sets in third and fourth
     * before any callback is added.
     */
    private fun eventTable(): EmojiSpanTable =
        EmojiSpanTable(0).apply { second = EventDispatcher(); third = LinkedHashSet<Any>(); fourth = LinkedHashSet<Any>() }

    @Test
    fun startEventNotifiesTheNewestInputOnce() {
        val table = eventTable()
        val dispatcher = table.second as EventDispatcher
        val older = Input()
        val newer = Input()
        table.addCallback(older)
        table.addCallback(newer)
        // Adding older a second time leaves one copy of each, with newer ahead of older in the
        // handler list.
        table.addCallback(older)
        val event = GestureEvent()

        // The first start, though issued for older, delivers its event to newer, first in the
        // list, and records it as the state; the second start changes nothing, so older stays the
        // active input at priority -1.
        table.startEvent(older, event)
        table.startEvent(newer, GestureEvent())

        assertEquals(listOf(newer, older), dispatcher.handlers.toList())
        assertEquals(listOf(event), newer.started)
        assertTrue(older.started.isEmpty())
        assertEquals(EventStarted(event), dispatcher.state.value)
        assertSame(older, dispatcher.activeInput)
        assertEquals(-1, dispatcher.activePriority)
    }

    @Test
    fun registrationRules() {
        val table = eventTable()
        val dispatcher = table.second as EventDispatcher
        val low = Listener()
        val high = Listener()
        table.addWithPriority(low, 0)
        table.addWithPriority(high, 1)
        assertSame(low, dispatcher.findHandler(0))
        assertSame(high, dispatcher.findHandler(1))
        // Only priorities 0 and 1 are accepted.
        val unsupported = assertThrows(IllegalArgumentException::class.java) { table.addWithPriority(Listener(), 2) }
        assertEquals("Unsupported priority value: 2", unsupported.message)

        EmojiSpanTable.registerHandler(table, low)
        // A handler already registered with one table is refused by another.
        assertThrows(IllegalArgumentException::class.java) { EmojiSpanTable.registerHandler(eventTable(), low) }

        val input = Input()
        table.addCallback(input)
        // Starting with a null event still makes input the active handler and input, but it calls
        // no onStarted and leaves the state null.
        table.startEvent(input, null)
        assertSame(input, dispatcher.activeHandler)
        assertSame(input, dispatcher.activeInput)
        assertTrue(input.started.isEmpty())
        assertNull(dispatcher.state.value)
    }

    /**
     * Pre-fling hands back half the available velocity and post-fling returns consumed × 10 +
     * available, so each result shows which node answered and with which arguments.
     */
    private class Node(private val parent: ScrollNode?) : ScrollNode {
        override var nestedScope: CoroutineScope? = null
        override fun parentNode(): ScrollNode? = parent
        override suspend fun onPreFling(available: Long): ScrollVelocity = ScrollVelocity(available / 2)
        override suspend fun onPostFling(consumed: Long, available: Long): ScrollVelocity = ScrollVelocity(consumed * 10 + available)
    }

    @Test
    fun flingGoesToTheParentOrTheFallback(): Unit = runBlocking {
        val table = EmojiSpanTable()
        table.first = Node(Node(null))
        // With a parent present, post-fling goes to it, 3×10 + 4 = 34, and a pre-fling of 10 gives
        // 10/2 = 5.
        assertEquals(34L, table.sumChildOffsets(3, 4).packedValue)
        assertEquals(5L, table.awaitChildOffset(10).packedValue)

        val orphan = Node(null)
        table.first = orphan
        // Without a parent or fallback, the post-fling result is zero; setting second as the
        // fallback restores 34, while pre-fling stays zero because it does not use the fallback.
        assertEquals(0L, table.sumChildOffsets(3, 4).packedValue)
        table.second = Node(null)
        assertEquals(34L, table.sumChildOffsets(3, 4).packedValue)
        assertEquals(0L, table.awaitChildOffset(10).packedValue)

        // The nested scope comes from the node in first and raises an error until that node has a
        // scope.
        val missing = assertThrows(IllegalStateException::class.java) { table.getNestedScope() }
        assertTrue(missing.message!!.startsWith("in order to access nested coroutine scope"))
        orphan.nestedScope = CoroutineScope(Job())
        assertSame(orphan.nestedScope, table.getNestedScope())
    }

    private class First : Service {
        var cleared: Boolean = false
        override fun clear() {
            cleared = true
        }
    }

    private class Second : Service {
        override fun clear() = Unit
    }

    /**
     * A service that is also a one-argument function, used to check matching by function arity.
     */
    private class Doubler : Service, (Int) -> Int {
        override fun clear() = Unit
        override fun invoke(value: Int): Int = value * 2
    }

    @Test
    fun storeCreatesReusesAndReplaces() {
        val registry = ServiceRegistry()
        val extras = Extras(mutableMapOf("shared" to 1))
        val handed: MutableList<Extras> = mutableListOf()
        val factory = object : ServiceFactory {
            override fun create(key: ServiceKey, extras: Extras): Service {
                handed += extras
                // Builds the requested type through its no-argument constructor.
                return key.type.getDeclaredConstructor().newInstance() as Service
            }
            override fun createDefault(type: Class<*>): Service = error("not used")
        }
        val table = EmojiSpanTable(registry, factory, extras)

        val first = table.getOrCreateInstance(ServiceKey(First::class.java), "name") as First
        // A second lookup with the same key and name returns the stored instance without calling
        // the factory again.
        assertSame(first, table.getOrCreateInstance(ServiceKey(First::class.java), "name"))
        // The factory receives a copy of the extras with the name added under ServiceKey.nameKey,
        // while the caller's map keeps only its own entry.
        assertEquals(mapOf("shared" to 1, ServiceKey.nameKey to "name"), handed.single().map)
        assertEquals(mapOf<Any, Any?>("shared" to 1), extras.map)

        val second = table.getOrCreateInstance(ServiceKey(Second::class.java), "name")
        // A different type under an existing name replaces the stored service, and the old one is
        // cleared.
        assertTrue(second is Second && first.cleared)
        assertSame(second, registry.map["name"])
    }

    @Test
    fun functionTypesMatchByArityAndFactoriesFallBack() {
        val registry = ServiceRegistry()
        val attached: MutableMap<Any, MutableSet<Service>> = mutableMapOf()
        // createDefault supplies a Doubler for every type requested here.
        val factory = object : SavedStateFactory(attached, "owner") {
            override fun createDefault(type: Class<*>): Service = Doubler()
        }
        val table = EmojiSpanTable(registry, factory, Extras(mutableMapOf()))

        val doubler = table.getOrCreateInstance(ServiceKey(Function1::class.java), "fn")
        // Creation attaches nothing to the owner; the two reuses attach the instance once, since
        // the map holds a set.
        assertTrue(attached.isEmpty())
        assertSame(doubler, table.getOrCreateInstance(ServiceKey(Function1::class.java), "fn"))
        assertSame(doubler, table.getOrCreateInstance(ServiceKey(Function1::class.java), "fn"))
        assertEquals(mapOf<Any, Set<Service>>("owner" to setOf(doubler)), attached)
        // A two-argument function type does not match the stored Doubler, so a different instance
        // comes back.
        assertNotSame(doubler, table.getOrCreateInstance(ServiceKey(Function2::class.java), "fn"))
    }
}
