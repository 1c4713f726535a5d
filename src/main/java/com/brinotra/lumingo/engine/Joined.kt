/*
 * Bundles the color and player token from a join reply with the room snapshot.
 */
package com.brinotra.lumingo.engine

internal data class Joined(val color: String, val playerToken: String, val state: RoomState)
