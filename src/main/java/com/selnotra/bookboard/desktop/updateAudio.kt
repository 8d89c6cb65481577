/*
 * Copies the player's reported state into the app model's audio fields.
 */
package com.selnotra.bookboard.desktop

/** Mirror the player's tracked state. */
fun AppModel.updateAudio(
    playing: Boolean, fraction: Float, elapsed: String, total: String, buffering: Boolean
) {
    audioPlaying = playing; audioFraction = fraction
    // audioTime receives the same value as audioElapsed.
    audioElapsed = elapsed; audioTotal = total; audioTime = elapsed
    audioBuffering = buffering
}
