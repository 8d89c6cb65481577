package com.selnotra.bookboard.desktop

/** Look up a definition for [clean]. */
fun defineText(clean: String): String? = lookupDefinition(clean)
