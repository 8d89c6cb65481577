/*
 * Lists four alignments; JUSTIFY matches StoreFormat's default textAlign string.
 */
package com.selnotra.bookboard.desktop

enum class TextAlignMode { START, CENTER, JUSTIFY, END }
