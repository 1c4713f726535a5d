/*
 * Pairs a menu title with the action run when that entry is chosen.
 */
package com.brinotra.lumingo.ui

private class MenuEntry(val title: String, val run: () -> Unit)
