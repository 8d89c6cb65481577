/*
 * Runs the update check through Updates and returns its result.
 */
package com.selnotra.bookboard.desktop

fun runUpdateCheck(): UpdateCheck = Updates.check()
