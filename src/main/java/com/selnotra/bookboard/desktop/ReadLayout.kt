/*
 * Two ways of showing a book: continuous scrolling or separate pages.
 */
package com.selnotra.bookboard.desktop

enum class ReadLayout { SCROLL, PAGE }
