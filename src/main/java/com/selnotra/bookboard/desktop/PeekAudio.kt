package com.selnotra.bookboard.desktop

import java.io.File

/** Whether [Vault] already holds audio for [target]. */
internal fun peekAudio(target: File): Boolean = Vault.peek(target) != null
