package com.brinotra.lumingo.engine

/** The position file written for the engine: its path, or the error that kept it from being written. */
internal data class PositionFile(val path: String, val error: String)
