package com.selnotra.bookboard.desktop

/** Show [message] as the current status. */
internal fun AppModel.showStatus(message: String) {
    // Replaces any previous status; earlier messages are not kept anywhere.
    status = message
}
