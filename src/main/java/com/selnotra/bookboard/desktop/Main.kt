package com.selnotra.bookboard.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Taskbar
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Returns null when the resource is missing or unreadable.
 */
fun loadAppIcon(): BufferedImage? = runCatching {
    AppModel::class.java.getResourceAsStream("/icon.png")?.use { ImageIO.read(it) }
}.getOrNull()

fun main(args: Array<String>) = application {
    val model = remember { AppModel() }

    // Open files passed on the command line or delivered by the OS "Open With" handler.
    LaunchedEffect(Unit) {
        if (Desktop.isDesktopSupported()) {
            val d = Desktop.getDesktop()
            if (d.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                d.setOpenFileHandler { e -> e.files.forEach { f -> if (f.isFile) model.openExternal(f) } }
            }
        }
        // Arguments that do not name an existing regular file, such as directories, are silently
        // ignored.
        args.forEach { a -> File(a).takeIf { it.isFile }?.let { model.openExternal(it) } }
    }

    // App icon for the window and the taskbar/Dock.
    val icon = remember { loadAppIcon() }
    // A null icon leaves the window with the default icon.
    val painter = icon?.let { BitmapPainter(it.toComposeImageBitmap()) }
    val winState = rememberWindowState(width = 1120.dp, height = 760.dp)

    Window(
        onCloseRequest = {
            model.flush()   // persist pending state before exiting
            exitApplication()
        },
        state = winState,
        title = "Library by BookBoard",
        icon = painter,
    ) {
        LaunchedEffect(icon) {
            if (icon != null) {
                window.iconImage = icon
                // Taskbar.getTaskbar throws where the platform has no taskbar support, so failures
                // are ignored and only the window icon is kept.
                runCatching { Taskbar.getTaskbar().iconImage = icon }
            }
        }
        // Match the AWT window background to the theme.
        LaunchedEffect(model.night) { window.background = Color((if (model.night) 0xFF141414 else 0xFFF5F2ED).toInt()) }
        window.minimumSize = Dimension(880, 560)

        // Drag-and-drop files anywhere onto the window to import them.
        LaunchedEffect(Unit) {
            val importDrop = object : DropTargetAdapter() {
                override fun drop(evt: DropTargetDropEvent) {
                    try {
                        // The drop must be accepted before the transfer data is read. Any failure
                        // reports the drop as unsuccessful to the source.
                        evt.acceptDrop(DnDConstants.ACTION_COPY)
                        // A payload that is not a list yields null and imports nothing, and
                        // non-File entries are skipped.
                        val files = evt.transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
                        files?.filterIsInstance<File>()?.forEach { model.importDropped(it) }
                        evt.dropComplete(true)
                    } catch (_: Exception) { evt.dropComplete(false) }
                }
            }
            DropTarget(window, importDrop)
            // Compose puts its own drop target on the panel that fills the window, and AWT gives a drop
            // to the innermost target, so each target inside the window is replaced by one that imports.
            fun takeDrops(c: Component) {
                if (c.dropTarget != null) DropTarget(c, importDrop)
                (c as? Container)?.components?.forEach(::takeDrops)
            }
            window.components.forEach(::takeDrops)
        }

        BookBoardApp(model, window)
    }
}
