/*
 * The animation roles of EmojiSpanTable: the vector it animates, the caller's per-component
 * animation, and the spline fling physics behind the decay velocity.
 */
package unnamed

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * An animation over [AnimVector]s whose components animate on their own.
 */
public interface Vectorized {
    public fun getMaxDuration(initialValue: AnimVector, targetValue: AnimVector, initialVelocity: AnimVector): Long

    public fun updateValue(playTimeNanos: Long, initialValue: AnimVector, targetValue: AnimVector, initialVelocity: AnimVector): AnimVector

    public fun updateVelocity(playTimeNanos: Long, initialValue: AnimVector, targetValue: AnimVector, initialVelocity: AnimVector): AnimVector

    public fun updateEndVelocity(initialValue: AnimVector, targetValue: AnimVector, initialVelocity: AnimVector): AnimVector
}

public interface VectorizedDecay

public class AnimVector(@JvmField public val values: FloatArray) {
    public fun length(): Int = values.size

    public fun get(index: Int): Float = values[index]

    public fun set(index: Int, value: Float) {
        values[index] = value
    }

    /**
     * A vector of the same length, all zeros.
     */
    public fun newVector(): AnimVector = AnimVector(FloatArray(values.size))
}

/**
 * The caller's animation of one float component; times are in nanoseconds.
 */
public interface Alpha {
    public fun durationNanos(initialValue: Float, targetValue: Float, initialVelocity: Float): Long

    public fun valueFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float

    public fun velocityFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float

    public fun endVelocity(initialValue: Float, targetValue: Float, initialVelocity: Float): Float
}

/**
 * The same animation for every component.
 */
public class IndexedAnimations(@JvmField public val caseIndex: Int, @JvmField public val anim: Alpha) {
    public fun animationAt(index: Int): Alpha = anim
}

public class SplineDecaySpec(@JvmField public val flingCalculator: FlingCalculator)

/**
 * A fling's start velocity, its distance and its duration in milliseconds.
 */
public class FlingInfo(@JvmField public val initialVelocity: Float, @JvmField public val distance: Float, @JvmField public val duration: Long)

/**
 * The spline fling physics for a [friction] and a screen [density].
 */
public class FlingCalculator(@JvmField public val friction: Float, @JvmField public val density: Float) {
    private val physicalCoefficient: Float = 9.80665f * 39.37f * 160.0f * density * 0.84f

    public fun flingInfo(velocity: Float): FlingInfo {
        val deceleration: Double = ln(INFLEXION * abs(velocity) / (friction * physicalCoefficient).toDouble())
        val duration: Double = 1000.0 * exp(deceleration / (DECELERATION_RATE - 1.0))
        val distance: Double = friction * physicalCoefficient * exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0) * deceleration)
        return FlingInfo(velocity, distance.toFloat(), duration.toLong())
    }

    private companion object {
        val DECELERATION_RATE: Double = ln(0.78) / ln(0.9)
        const val INFLEXION: Double = 0.35
    }
}

/**
 * The fling's precomputed position spline over time 0 to 1.
 */
public object FlingSpline {
    private const val SAMPLES: Int = 100
    private val positions: FloatArray = FloatArray(SAMPLES + 1)

    init {
        val startTension = 0.5f
        val inflexion = 0.35f
        val p1: Float = startTension * inflexion
        val p2: Float = 1.0f - (1.0f - inflexion)
        var xMin = 0.0f
        for (i in 0 until SAMPLES) {
            val alpha: Float = i.toFloat() / SAMPLES
            var xMax = 1.0f
            var x: Float
            var coefficient: Float
            while (true) {
                x = xMin + (xMax - xMin) / 2.0f
                coefficient = 3.0f * x * (1.0f - x)
                val tx: Float = coefficient * ((1.0f - x) * p1 + x * p2) + x * x * x
                if (abs(tx - alpha) < 1E-5f) {
                    break
                }
                if (tx > alpha) xMax = x else xMin = x
            }
            positions[i] = coefficient * ((1.0f - x) * startTension + x) + x * x * x
        }
        positions[SAMPLES] = 1.0f
    }

    public class Position(@JvmField public val velocityCoefficient: Float)

    /**
     * The spline's slope at [time], a fraction of the fling's duration; 0 from the end on.
     */
    public fun flingPosition(time: Float): Position {
        val index: Int = (SAMPLES * time).toInt()
        if (index < 0 || index >= SAMPLES) {
            return Position(0.0f)
        }
        return Position((positions[index + 1] - positions[index]) * SAMPLES)
    }
}
