/*
 * The keyed service store of EmojiSpanTable: the registry of instances by name, the caller's
 * services and factories, the extras handed to a factory, and the arity table that decides whether
 * a stored function instance is reused.
 */
package unnamed

public class ServiceRegistry {
    @JvmField
    public val map: MutableMap<String, Service> = HashMap()
}

public interface Service {
    /**
     * Called when the store drops this instance.
     */
    public fun clear()
}

/**
 * Creates services; each form defaults to the next, so a factory needs only [createDefault].
 */
public interface ServiceFactory {
    public fun create(key: ServiceKey, extras: Extras): Service = createFromClass(key.type, extras)

    public fun createFromClass(type: Class<*>, extras: Extras): Service = createDefault(type)

    public fun createDefault(type: Class<*>): Service
}

/**
 * A factory whose reused instances get saved-state handling for [lifecycle] in [registry].
 */
public abstract class SavedStateFactory(
    @JvmField public val registry: MutableMap<Any, MutableSet<Service>>,
    @JvmField public val lifecycle: Any?
) : ServiceFactory

public object HandleAttacher {
    /**
     * Records [instance] in [registry] under [lifecycle], once.
     */
    @JvmStatic
    public fun attachIfNeeded(instance: Service, registry: MutableMap<Any, MutableSet<Service>>, lifecycle: Any) {
        registry.getOrPut(lifecycle) { LinkedHashSet() }.add(instance)
    }
}

public class ServiceKey(@JvmField public val type: Class<*>) {
    public companion object {
        /**
         * The extras key under which the store hands a factory the service's name.
         */
        @JvmField
        public val nameKey: String = "unnamed.ServiceKey.nameKey"

        /**
         * Kotlin's function classes Function0 to Function22, each to its arity.
         */
        @JvmField
        public val arities: Map<Class<*>, Int> = (0..22).associateBy({ Class.forName("kotlin.jvm.functions.Function$it") }, { it })
    }
}

public open class Extras(@JvmField public val map: MutableMap<Any, Any?>)

/**
 * A copy of [extras] that can be added to without changing them.
 */
public class MutableExtras(extras: Extras) : Extras(LinkedHashMap(extras.map))

/**
 * The lock of a service store.
 */
public class KeyToken(@JvmField public val caseIndex: Int)
