/*
 * The nested-scroll role of EmojiSpanTable: the caller's scroll node, the velocity it answers
 * with, and the provider of the node's nested scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

/**
 * A node of the caller's nested-scroll chain.
 */
public interface ScrollNode {
    /**
     * The scope of the node's nested scroll, or null until the node is attached.
     */
    public val nestedScope: CoroutineScope?

    public fun parentNode(): ScrollNode?

    public suspend fun onPreFling(available: Long): ScrollVelocity

    public suspend fun onPostFling(consumed: Long, available: Long): ScrollVelocity
}

/**
 * A two-axis velocity packed into one Long.
 */
public class ScrollVelocity(@JvmField public val packedValue: Long)

/**
 * Gives the nested scope of the node in [table]'s first slot.
 */
public class ScopeCallback(@JvmField public val caseIndex: Int, @JvmField public val table: EmojiSpanTable) : () -> CoroutineScope? {
    public override fun invoke(): CoroutineScope? = (table.first as ScrollNode?)?.nestedScope
}
