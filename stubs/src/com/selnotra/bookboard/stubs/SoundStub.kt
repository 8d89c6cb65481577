// Stand-in for a sound card: a mixer whose SourceDataLine takes PCM at the format's real rate and
// counts the bytes (and writes them to the file named by -Dbookboard.sound.out when set).
// Registered in stubs/resources/META-INF/services, so AudioSystem picks it on a machine without sound.
package com.selnotra.bookboard.stubs

import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

/** Offers the one stand-in mixer to AudioSystem. */
class SoundStub : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(info)

    override fun getMixer(info: Mixer.Info?): Mixer = if (info == SoundStub.info) StubMixer() else throw IllegalArgumentException()

    /** What the stand-in was given, for tests. */
    companion object {
        /** PCM bytes written to any stand-in line since the start. */
        val totalBytes = AtomicLong()

        /** The format of the line opened last. */
        @Volatile var lastFormat: AudioFormat? = null

        internal val info = object : Mixer.Info("BookBoard sound stand-in", "BookBoard", "Counts PCM bytes", "1.0") {}

        // 16-bit signed PCM at any rate and channel count, as AudioEngine writes it.
        internal val lineInfo = DataLine.Info(
            SourceDataLine::class.java,
            arrayOf(
                AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED.toFloat(), 16,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED.toFloat(), false),
            ),
            AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED,
        )
    }
}

/** Base of the mixer and the line: a line with no controls and no listeners. */
private abstract class StubLineBase : Line {
    @Volatile protected var opened = false

    override fun isOpen() = opened

    override fun getControls(): Array<Control> = emptyArray()

    override fun isControlSupported(control: Control.Type?) = false

    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No controls")

    /**
     * Listeners are dropped and no OPEN, CLOSE, START or STOP events are ever sent, unlike
     * javax.sound lines, which send these LineEvents to their registered listeners.
     */
    override fun addLineListener(listener: LineListener?) {}

    override fun removeLineListener(listener: LineListener?) {}
}

/** The stand-in mixer: hands out any number of [StubSourceLine]s. */
private class StubMixer : StubLineBase(), Mixer {
    override fun getMixerInfo() = SoundStub.info

    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)

    override fun open() { opened = true }

    override fun close() { opened = false }

    override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(SoundStub.lineInfo)

    override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()

    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = if (isLineSupported(info)) arrayOf(SoundStub.lineInfo) else emptyArray()

    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()

    override fun isLineSupported(info: Line.Info) = info.matches(SoundStub.lineInfo)

    override fun getLine(info: Line.Info): Line = if (isLineSupported(info)) StubSourceLine() else throw IllegalArgumentException("Not supported: $info")

    // NOT_SPECIFIED means "no limit", which AudioSystem prefers when it looks for a mixer.
    override fun getMaxLines(info: Line.Info) = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0

    override fun getSourceLines(): Array<Line> = emptyArray()

    override fun getTargetLines(): Array<Line> = emptyArray()

    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException()

    override fun unsynchronize(lines: Array<out Line>?) {}

    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
}

/**
 * A line that plays nothing: write blocks as long as a real line would while its buffer is full, and
 * stop holds what is queued until start, so drain on a stopped line waits as a real line's does.
 */
private class StubSourceLine : StubLineBase(), SourceDataLine {
    private var format = AudioFormat(44_100f, 16, 2, true, false)
    private var bufferSize = 0
    @Volatile private var running = false
    private var written = 0L
    private var out: FileOutputStream? = null

    /** When the bytes written so far have finished "playing", in System.nanoTime terms. */
    @Volatile private var playedUntil = 0L

    /** Nanoseconds of sound still queued when the line was stopped. */
    @Volatile private var held = 0L

    override fun getLineInfo(): Line.Info = SoundStub.lineInfo

    override fun open(format: AudioFormat, bufferSize: Int) {
        this.format = format
        // Half a second of sound unless the caller asks for a size.
        this.bufferSize = if (bufferSize > 0) bufferSize else (format.frameRate * format.frameSize / 2).toInt()
        SoundStub.lastFormat = format
        out = System.getProperty("bookboard.sound.out")?.let { FileOutputStream(it, true) }
        opened = true
    }

    override fun open(format: AudioFormat) = open(format, AudioSystem.NOT_SPECIFIED)

    override fun open() = open(format)

    override fun close() {
        opened = false
        running = false
        runCatching { out?.close() }
        out = null
    }

    /**
     * Unlike SourceDataLine.write, there is no IllegalArgumentException for a length that is
     * negative or not a whole number of frames, and writes pace themselves as if playing even
     * while the line is stopped, where a real stopped line with a full buffer blocks until
     * started.
     */
    override fun write(bytes: ByteArray, offset: Int, length: Int): Int {
        check(opened) { "Line not open" }
        out?.write(bytes, offset, length)
        written += length
        SoundStub.totalBytes.addAndGet(length.toLong())
        val now = System.nanoTime()
        playedUntil = maxOf(playedUntil, now) + nanos(length)
        // Blocks until what is still queued fits in the buffer again.
        val wait = playedUntil - nanos(bufferSize) - now
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        return length
    }

    override fun drain() {
        while (opened && !running && held > 0) Thread.sleep(10)
        val wait = playedUntil - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
    }

    override fun flush() { playedUntil = System.nanoTime(); held = 0 }

    override fun start() {
        if (!running) playedUntil = System.nanoTime() + held
        held = 0
        running = true
    }

    override fun stop() {
        if (running) held = (playedUntil - System.nanoTime()).coerceAtLeast(0)
        running = false
    }

    override fun isRunning() = running

    /**
     * True whenever the line is started, whereas DataLine.isActive turns false while a started
     * line has nothing left to play.
     */
    override fun isActive() = running

    override fun getFormat() = format

    override fun getBufferSize() = bufferSize

    override fun available() = (bufferSize - queued()).coerceAtLeast(0)

    override fun getFramePosition() = longFramePosition.toInt()

    override fun getLongFramePosition() = (written - queued()) / format.frameSize.coerceAtLeast(1)

    override fun getMicrosecondPosition() = (longFramePosition * 1_000_000 / format.frameRate).toLong()

    override fun getLevel() = AudioSystem.NOT_SPECIFIED.toFloat()

    /** Bytes written but not yet "played". */
    private fun queued(): Int {
        val left = playedUntil - System.nanoTime()
        return if (left <= 0) 0 else (left / 1e9 * format.frameRate * format.frameSize).toInt()
    }

    /** How long [bytes] of this format take to play. */
    private fun nanos(bytes: Int) = (bytes / (format.frameRate * format.frameSize) * 1e9).toLong()
}
