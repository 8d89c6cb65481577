package com.selnotra.bookboard.desktop

/** Thrown when a file is too large to save. */
class TooLargeException : IllegalStateException("This file is too large to save.")
