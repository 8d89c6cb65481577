package com.selnotra.bookboard.desktop

import java.io.File

/** Whether [play] is ready for playback, as reported by [AppModel.waitForAudio]. */
internal suspend fun AppModel.isAudioReady(play: File, hold: StreamHold): Boolean = waitForAudio(play, hold)
