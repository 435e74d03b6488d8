/*
 * The emoji metadata flatbuffer that EmojiSpanTable reads: its tables, the entry of one emoji,
 * and the trie of code points that leads to each entry.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A flatbuffer table at [position] in [buffer].
 */
public open class MetadataItem(@JvmField public val buffer: ByteBuffer, @JvmField public val position: Int) {
    /**
     * The offset of the field at [vtableOffset] from [position], or 0 when the field is absent.
     */
    public fun fieldOffset(vtableOffset: Int): Int {
        val vtable: Int = position - buffer.getInt(position)
        return if (vtableOffset < buffer.getShort(vtable)) buffer.getShort(vtable + vtableOffset).toInt() else 0
    }

    /**
     * The start of the vector whose offset is stored at [vtableOffset]; its first int is the
     * element count.
     */
    internal fun vectorStart(vtableOffset: Int): Int {
        val vectorPosition: Int = fieldOffset(vtableOffset) + position
        return buffer.getInt(vectorPosition) + vectorPosition
    }
}

/**
 * The metadata list, the root table of a little-endian [buffer] that starts at its position.
 */
public class FontReader(buffer: ByteBuffer) :
    MetadataItem(buffer.order(ByteOrder.LITTLE_ENDIAN), buffer.getInt(buffer.position()) + buffer.position())

/**
 * The [index]th emoji of [table]'s metadata list.
 */
public class GlyphEntry(@JvmField public val table: EmojiSpanTable, @JvmField public val index: Int) {
    public fun metadataItem(): MetadataItem {
        val list: FontReader = table.first as FontReader
        val elementPosition: Int = list.vectorStart(6) + 4 + index * 4
        return MetadataItem(list.buffer, list.buffer.getInt(elementPosition) + elementPosition)
    }

    /**
     * The [i]th code point of this emoji's sequence (field 16).
     */
    public fun codepointAt(i: Int): Int {
        val item: MetadataItem = metadataItem()
        return item.buffer.getInt(item.vectorStart(16) + 4 + i * 4)
    }
}

/**
 * A node of the trie of emoji sequences: [children] by code point, and the [entry] whose
 * sequence ends here.
 */
public class SpanCache(childCapacity: Int) {
    @JvmField
    public val children: MutableMap<Int, SpanCache> = HashMap(childCapacity)

    @JvmField
    public var entry: GlyphEntry? = null

    /**
     * Leaves [entry] at the node reached by its code points [start] to [end].
     */
    public fun put(entry: GlyphEntry, start: Int, end: Int) {
        var node: SpanCache = this
        for (i in start..end) {
            node = node.children.getOrPut(entry.codepointAt(i)) { SpanCache(1) }
        }
        node.entry = entry
    }
}
