package com.selnotra.bookboard.desktop

/**
 * Result of an update check.
 */
sealed class UpdateCheck {
    /** Running version is up to date. */
    data object Current : UpdateCheck()

    /** There is a newer release; updating is required. */
    data class Required(val release: RemoteRelease) : UpdateCheck()

    /** Update status couldn't be determined. */
    data object Unreachable : UpdateCheck()
}
