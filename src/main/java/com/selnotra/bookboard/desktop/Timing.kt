/*
 * Holds a frame rate, bytes per frame and a frame count together.
 */
package com.selnotra.bookboard.desktop

internal data class Timing(val framesPerSecond: Float, val bytesPerFrame: Double, val frames: Int)
