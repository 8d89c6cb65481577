/*
 * Four browse modes, used as BrowseTarget's mode to pick a browse flow.
 */
package com.selnotra.bookboard.desktop

enum class BrowseMode { SHELF, CATEGORY, FAMOUS, LOADED }
