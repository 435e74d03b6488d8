/*
 * Checks three uses of EmojiSpanTable. Built from a FlatBuffers font-metadata list, it fills a
 * char array and a code-point trie. Built from an Alpha, it animates each vector component through
 * that Alpha's formulas into output vectors it reuses. Built from a SplineDecaySpec, it gives a
 * fling velocity that decays with play time. The metadata helper writes the binary input that the
 * first two tests pass to FontReader, and the simple formulas of the alpha object make every
 * expected number a hand calculation.
 */
package unnamed

import android.graphics.Typeface
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The emoji metadata table, the vector animation and the decay velocity. */
@RunWith(RobolectricTestRunner::class)
class EmojiAndAnimationTest {
    /** A metadata list whose entries have these ids and code-point sequences (null: field 16 absent). */
    private fun metadata(vararg entries: Pair<Int, IntArray?>): FontReader {
        val builder = FlatBufferBuilder()
        val tables: IntArray = entries.map { (id, codepoints) ->
            val vector: Int = if (codepoints == null) 0 else {
                builder.startVector(4, codepoints.size, 4)
                // FlatBufferBuilder writes back to front, so the code points are added in reverse
                // to read out in their given order.
                codepoints.reversed().forEach { builder.addInt(it) }
                builder.endVector()
            }
            // Each vector is finished before startTable because the builder allows only one object
            // under construction at a time; with null code points slot 6 is left unset rather than
            // pointing at an empty vector.
            builder.startTable(7)
            builder.addInt(0, id, 0)
            if (codepoints != null) builder.addOffset(6, vector, 0)
            builder.endTable()
        }.toIntArray()
        val list: Int = builder.createVectorOfTables(tables)
        // The root table's slot 1 holds the list of entry tables.
        builder.startTable(3)
        builder.addOffset(1, list, 0)
        builder.finish(builder.endTable())
        return FontReader(builder.dataBuffer())
    }

    @Test
    fun readsIdsAndSequencesIntoTheTrie() {
        val table = EmojiSpanTable(
            Typeface.DEFAULT,
            metadata(0x1F600 to intArrayOf(0x1F600), 0x263A to intArrayOf(0x263A, 0xFE0F), 0x23 to intArrayOf(0x23, 0x20E3))
        )

        // The char array keeps two chars per entry: the surrogate pair of 0x1F600, or a BMP first
        // code point followed by a zero char; the second code points 0xFE0F and 0x20E3 appear only
        // in the trie.
        val chars = table.second as CharArray
        assertArrayEquals(Character.toChars(0x1F600) + charArrayOf(0x263A.toChar(), 0.toChar(), '#', 0.toChar()), chars)
        val root = table.third as SpanCache
        // Each entry sits on the trie node reached by its code points, and its index is its
        // position in the list; the 0x263A node is only a path to its 0xFE0F child and holds no
        // entry of its own.
        assertEquals(0, root.children[0x1F600]!!.entry!!.index)
        assertEquals(null, root.children[0x263A]!!.entry)
        assertEquals(1, root.children[0x263A]!!.children[0xFE0F]!!.entry!!.index)
        assertEquals(2, root.children[0x23]!!.children[0x20E3]!!.entry!!.index)
    }

    @Test
    fun entryWithoutCodepointsIsRefused() {
        // An absent code-point field and an empty vector are refused alike, with the same message.
        for (codepoints in listOf(null, IntArray(0))) {
            val e = assertThrows(IllegalArgumentException::class.java) {
                EmojiSpanTable(Typeface.DEFAULT, metadata(0x1F600 to intArrayOf(0x1F600), 0x263A to codepoints))
            }
            assertEquals("invalid metadata codepoint length", e.message)
        }
    }

    /**
     * Duration is 100 ns per unit of distance, the value reaches the target linearly at 1000 ns,
     * velocity grows by one per nanosecond of play, and end velocity doubles the initial one.
     */
    private val alpha = object : Alpha {
        override fun durationNanos(initialValue: Float, targetValue: Float, initialVelocity: Float): Long =
            (Math.abs(targetValue - initialValue) * 100).toLong()

        override fun valueFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
            initialValue + (targetValue - initialValue) * playTimeNanos / 1000f

        override fun velocityFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
            initialVelocity + playTimeNanos

        override fun endVelocity(initialValue: Float, targetValue: Float, initialVelocity: Float): Float = initialVelocity * 2
    }

    @Test
    fun animatesEachComponentInItsOwnCachedVector() {
        val table = EmojiSpanTable(alpha)
        val initial = AnimVector(floatArrayOf(0f, 10f))
        val target = AnimVector(floatArrayOf(3f, 15f))
        val velocity = AnimVector(floatArrayOf(1f, -1f))

        // Component durations are 3×100 = 300 and 5×100 = 500, and the larger is returned; empty
        // vectors give 0.
        assertEquals(500L, table.getMaxDuration(AnimVector(floatArrayOf(0f, 0f)), AnimVector(floatArrayOf(3f, 5f)), velocity))
        assertEquals(0L, table.getMaxDuration(AnimVector(FloatArray(0)), AnimVector(FloatArray(0)), AnimVector(FloatArray(0))))
        // At 500 ns: 0 + 3×0.5 = 1.5 and 10 + 5×0.5 = 12.5; at 100 ns the velocities are 1+100 and
        // -1+100; the end velocities are 1×2 and -1×2.
        val values = table.updateValue(500L, initial, target, velocity)
        assertArrayEquals(floatArrayOf(1.5f, 12.5f), values.values, 1e-6f)
        val velocities = table.updateVelocity(100L, initial, target, velocity)
        assertArrayEquals(floatArrayOf(101f, 99f), velocities.values, 1e-6f)
        val ends = table.updateEndVelocity(initial, target, velocity)
        assertArrayEquals(floatArrayOf(2f, -2f), ends.values, 1e-6f)
        // Each update kind writes into its own vector, and none of them is the velocity passed in.
        assertTrue(values !== velocities && velocities !== ends && values !== ends && velocity !== velocities)

        // Later calls return the same vector object and overwrite it, so at 1000 ns the earlier
        // values result now reads the target, 3 and 15; a caller that keeps a result must copy it.
        assertSame(values, table.updateValue(1000L, initial, target, velocity))
        assertArrayEquals(floatArrayOf(3f, 15f), values.values, 1e-6f)
        assertSame(velocities, table.updateVelocity(0L, initial, target, velocity))
        assertSame(ends, table.updateEndVelocity(initial, target, velocity))
    }

    @Test
    fun decayVelocityStartsNearTheInitialOneAndFallsToZero() {
        val table = EmojiSpanTable(SplineDecaySpec(FlingCalculator(0.015f, 2f)))
        val start = AnimVector(floatArrayOf(4000f, -1500f))
        // The play times below are the fling duration for speed 4000 multiplied by 500 000 and by
        // 990 000 nanoseconds; past the start, only component 0 is checked.
        val duration: Long = FlingCalculator(0.015f, 2f).flingInfo(4000f).duration

        // Copied so that later calls cannot change these values if they write into the same
        // vector; each start value must lie within 10% of its initial velocity.
        val first = table.updateSpringVelocity(0L, AnimVector(floatArrayOf(0f, 0f)), start).values.copyOf()
        assertEquals(4000f, first[0], 400f)
        assertEquals(-1500f, first[1], 150f)
        val middle = table.updateSpringVelocity(duration * 500_000L, AnimVector(floatArrayOf(0f, 0f)), start).values[0]
        val late = table.updateSpringVelocity(duration * 990_000L, AnimVector(floatArrayOf(0f, 0f)), start).values[0]
        assertTrue("$middle", middle > 0f && middle < first[0])
        // Near the end the velocity must fall below a tenth of the midpoint value without turning
        // negative.
        assertTrue("$late", late >= 0f && late < middle / 10)
    }
}
