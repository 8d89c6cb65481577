/*
 * Shared helpers for UI-level tests: one stub HTTPS server per JVM, the home and shelf folders the
 * app uses, a way to run code on the Main dispatcher, and polling until a condition holds. model
 * wipes both folders, builds an AppModel on the main thread and waits until its update gate leaves
 * CHECKING. It then runs the body, and afterwards always stops audio and cancels the model's
 * scope. add and openBook act on such a model, then poll until its state shows the result.
 */
package com.selnotra.bookboard.desktop

import com.selnotra.bookboard.stubs.startStubServer
import com.sun.net.httpserver.HttpsServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/** The stand-in server, started once per JVM; [restart] serves another release. */
object Stub {
    /**
     * The initialiser starts the server, so merely reading this field is how callers make sure it
     * runs.
     */
    @Volatile var server: HttpsServer = startStubServer()

    fun restart(release: String?) {
        server.stop(0)
        server = startStubServer(release = release)
    }
}

val home = File(System.getProperty("user.home"), ".bookboard-desktop")
val shelf = File(System.getProperty("user.home"), "books")

/**
 * Blocks the test thread until block has run on Dispatchers.Main, then returns its value.
 */
fun <T> onMain(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

/** Waits up to 20 s for [check], read on the UI thread. */
fun until(check: () -> Boolean) {
    val end = System.nanoTime() + 20_000_000_000
    while (!onMain(check)) {
        check(System.nanoTime() < end) { "Timed out" }
        Thread.sleep(50)
    }
}

/** A model as Main makes it, past its start, over a clean store unless [clean] is false; ended after [block]. */
fun model(clean: Boolean = true, block: (AppModel) -> Unit) {
    Stub.server
    if (clean) { home.deleteRecursively(); shelf.deleteRecursively() }
    val model = onMain { AppModel() }
    try {
        until { model.gate != UpdateGate.CHECKING }
        block(model)
    } finally {
        model.audioEngine.stop()
        runBlocking { model.scope.coroutineContext.job.cancelAndJoin() }
    }
}

/** Imports a copy of stubs/data/books/[name] and returns it once the library shows it. */
fun AppModel.add(name: String): LocalBook {
    val file = File("stubs/data/books/$name").copyTo(File(shelf, name), true)
    onMain { importFiles(listOf(file)) }
    until { books.any { it.path == file.absolutePath } }
    return onMain { books.first { it.path == file.absolutePath } }
}

/** Opens [book] and waits for its session. */
fun AppModel.openBook(book: LocalBook): ReaderSession {
    onMain { open(book) }
    until { reader?.book?.path == book.path }
    return onMain { reader!! }
}
