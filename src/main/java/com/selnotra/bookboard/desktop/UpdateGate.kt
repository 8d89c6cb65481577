package com.selnotra.bookboard.desktop

/**
 * Where the startup gate stands.
 *
 * - [CHECKING]  — the update check hasn't finished yet.
 * - [REQUIRED]  — an update is required.
 * - [OPEN]      — the gate is open.
 */
internal enum class UpdateGate { CHECKING, REQUIRED, OPEN }
