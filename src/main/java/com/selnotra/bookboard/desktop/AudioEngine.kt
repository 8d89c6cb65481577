package com.selnotra.bookboard.desktop

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import kotlin.concurrent.withLock

/**
 * Plays an MP3 file through a [SourceDataLine], optionally tailing a file that is
 * still being written. Timing comes from the MP3 frame headers, and frames are
 * counted so pause / seek / skip land on frame boundaries.
 */
class AudioEngine(private val onUpdate: (playing: Boolean, fraction: Float, elapsed: String, total: String, buffering: Boolean) -> Unit) : AutoCloseable {
    /**
     * Guards the pause flag so a waiting worker is woken by toggle, seek, skip or stop.
     */
    private val gate = ReentrantLock()
    private val resumed = gate.newCondition()

    @Volatile private var halted = false

    /** Read by the worker: set by stop, and always set for a worker that a later open replaced. */
    private var stop: Boolean
        get() = halted || Thread.currentThread() !== worker
        set(value) { halted = value }

    @Volatile private var paused = true

    /**
     * -1 means no pending seek; any value >= 0 is a target frame index.
     */
    @Volatile private var seekTo = -1

    @Volatile private var frame = 0

    /**
     * Starts at 1 so fraction() never divides by zero.
     */
    @Volatile private var total = 1

    @Volatile private var live = false

    @Volatile private var done: () -> Boolean = { true }

    private var framesPerSecond = 38f

    private var bytesPerFrame = 0.0

    @Volatile private var worker: Thread? = null

    /** Begin playing [file] from the start. [expectedBytes] is the full size when known. */
    fun open(file: File, expectedBytes: Long = file.length(), streaming: Boolean = false, finished: () -> Boolean = { true }) {
        // Ends any previous worker first; stop() leaves the flag set, so it is cleared next. A worker
        // that outlives stop() still reads it as set, as it is no longer [worker].
        stop()
        stop = false
        paused = false
        frame = 0
        seekTo = -1
        live = streaming
        done = finished
        total = 1
        val thread =
            Thread({
                // Any failure in play is swallowed; listeners always get a final not-playing
                // update.
                runCatching { play(file, expectedBytes.coerceAtLeast(1)) }
                onUpdate(false, fraction(), clock(frame), clock(total), false)
            }, "BookBoardAudio").apply { isDaemon = true }
        worker = thread
        thread.start()
    }

    /** Grow the known audio size as a streamed download reports more bytes. */
    fun noteSize(bytes: Long) {
        // Has no effect until measure has set bytesPerFrame. It only ever grows total: at 418
        // bytes per frame, 4_180_000 bytes give 10_000 frames.
        if (bytes > 0 && bytesPerFrame > 0) {
            val next = (bytes / bytesPerFrame).toInt().coerceAtLeast(1)
            if (next > total) total = next
        }
    }

    fun toggle() {
        gate.withLock {
            paused = !paused
            resumed.signalAll()
        }
        onUpdate(!paused, fraction(), clock(frame), clock(total), false)
    }

    fun seek(fraction: Float) {
        // Example: 0.5 with total 1000 gives frame 500. 1.0 gives total, which play clamps to
        // total - 1.
        seekTo = (fraction.coerceIn(0f, 1f) * total).toInt()
        gate.withLock { resumed.signalAll() }
    }

    fun skip(seconds: Int) {
        // At 38 frames per second, 10 seconds is 380 frames.
        val delta = (seconds * framesPerSecond).toInt()
        seekTo = (frame + delta).coerceIn(0, total - 1)
        gate.withLock { resumed.signalAll() }
    }

    fun stop() {
        stop = true
        gate.withLock { resumed.signalAll() }
        // Waits at most 800 ms, so the old worker may briefly outlive this call.
        worker?.join(800)
        worker = null
    }

    override fun close() = stop()

    /** Whether a track is open and not yet played to its end. */
    val running: Boolean get() = worker?.isAlive == true

    private fun fraction() = (frame.toFloat() / total).coerceIn(0f, 1f)

    private fun play(file: File, expectedBytes: Long) {
        // Derive timing from the stream itself before sizing the line.
        val timing = measure(file, expectedBytes)
        framesPerSecond = timing.framesPerSecond
        bytesPerFrame = timing.bytesPerFrame
        total = timing.frames.coerceAtLeast(1)
        onUpdate(false, 0f, clock(0), clock(total), true)
        var resumeAt = 0
        while (!stop) {
            // Takes the pending seek and clears it, so each request is applied once.
            val mark = seekTo.also { seekTo = -1 }
            resumeAt = (if (mark >= 0) mark else resumeAt).coerceIn(0, (total - 1).coerceAtLeast(0))
            var seekedTo = -1
            openSource(file).use { stream ->
                val bitstream = Bitstream(stream)
                val decoder = Decoder()
                var line: SourceDataLine? = null
                var indexed = 0
                try {
                    while (!stop && seekTo < 0) {
                        waitIfPaused(line)
                        if (stop || seekTo >= 0) break
                        val header = readFrame(bitstream)
                        if (header == null) {
                            // A still-growing file: reopen and continue from here once more arrives.
                            if (live && !done()) seekedTo = resumeAt
                            break
                        }
                        // Seeking reopens from the start and reads past earlier frames without
                        // decoding them.
                        if (indexed < resumeAt) {
                            bitstream.closeFrame()
                            indexed++
                            continue
                        }
                        val buffer = decoder.decodeFrame(header, bitstream) as SampleBuffer
                        if (line == null) {
                            // 16-bit signed little-endian matches the byte order pcmBytes writes.
                            val format = AudioFormat(buffer.sampleFrequency.toFloat(), 16, buffer.channelCount, true, false)
                            line = AudioSystem.getSourceDataLine(format).also {
                                it.open(format)
                                it.start()
                            }
                        }
                        // bufferLength counts shorts, so the byte count is twice that.
                        line.write(buffer.buffer.pcmBytes(buffer.bufferLength), 0, buffer.bufferLength * 2)
                        bitstream.closeFrame()
                        indexed++
                        resumeAt = indexed
                        frame = indexed
                        // Reports progress every 8 frames, about 0.2 s at 38 frames per second.
                        if (indexed % 8 == 0) onUpdate(true, fraction(), clock(frame), clock(total), false)
                    }
                } finally {
                    // Drains before closing so audio already written still plays out. A line that
                    // pause stopped is not drained: drain would wait for it to start again.
                    runCatching { if (line?.isRunning == true) line?.drain() }
                    runCatching { line?.stop() }
                    runCatching { line?.close() }
                    runCatching { bitstream.close() }
                }
            }
            // Reached the end of a file still being written: wait briefly, then reopen at the same
            // frame.
            if (seekedTo >= 0) {
                onUpdate(false, fraction(), clock(frame), clock(total), true)
                resumeAt = seekedTo
                seekTo = seekedTo
                Thread.sleep(60)
                continue
            }
            // Leaves when the stream ended with no seek pending.
            if (seekTo < 0) break
        }
    }

    /**
     * A decode error is treated the same as the end of the stream.
     */
    private fun readFrame(bitstream: Bitstream) = runCatching { bitstream.readFrame() }.getOrNull()

    private fun openSource(file: File): InputStream = if (live) {
        TailStream(file, done, { stop }, { waiting -> if (waiting) onUpdate(false, fraction(), clock(frame), clock(total), true) })
    } else {
        file.inputStream()
    }

    /** Read the first frame header to learn the frame rate and the bytes per frame. */
    private fun measure(file: File, expectedBytes: Long): Timing {
        // Waits up to 20 s for 2048 bytes, unless stopped or the download has finished.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (file.length() < 2_048 && !(live && done()) && !stop && System.nanoTime() < deadline) {
            Thread.sleep(40)
        }
        file.inputStream().use { stream ->
            val bitstream = Bitstream(stream)
            try {
                val header = bitstream.readFrame() ?: return Timing(38f, 418.0, 1)
                val fps = (1_000f / header.ms_per_frame()).coerceAtLeast(1f)
                // bitrate is in bits per second and ms_per_frame in milliseconds, hence 8,000.
                val bpf = (header.bitrate() * header.ms_per_frame() / 8_000.0).coerceAtLeast(1.0)
                // Capped because max_number_of_frames takes an Int.
                val size = expectedBytes.coerceAtLeast(file.length()).coerceAtMost(Int.MAX_VALUE.toLong())
                val frames = header.max_number_of_frames(size.toInt()).coerceAtLeast(1)
                return Timing(fps, bpf, frames)
            } finally {
                runCatching { bitstream.close() }
            }
        }
    }

    private fun waitIfPaused(line: SourceDataLine?) {
        if (!paused) return
        // Halts the line while paused; it restarts only if resumed and not stopped.
        line?.stop()
        gate.withLock {
            // The 200 ms timeout makes the loop recheck the flags even if a signal is missed.
            while (paused && !stop && seekTo < 0) resumed.await(200, TimeUnit.MILLISECONDS)
        }
        if (!paused && !stop) line?.start()
    }

    private fun clock(at: Int): String {
        // Example: 4560 frames at 38 per second is 120 s, shown as "2:00". An hour or more adds
        // the hours field.
        val seconds = (at / framesPerSecond).toInt().coerceAtLeast(0)
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    private fun ShortArray.pcmBytes(length: Int): ByteArray {
        val out = ByteArray(length * 2)
        var o = 0
        for (i in 0 until length) {
            val v = this[i].toInt()
            out[o++] = (v and 0xFF).toByte()
            out[o++] = (v shr 8 and 0xFF).toByte()
        }
        return out
    }
}
