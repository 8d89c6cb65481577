/*
 * Stores the given update progress fraction on the app model.
 */
package com.selnotra.bookboard.desktop

fun AppModel.reportUpdateProgress(fraction: Float) { updateProgress = fraction }
