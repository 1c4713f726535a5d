package com.brinotra.lumingo.engine

private const val DEFAULT_MOVE_MS = 1_000L
private const val DEFAULT_SCORE_MS = 3_000L
private const val MAX_SUBMIT_MARGIN_MS = 2_000L
private const val POLL_MS = 200L
private const val HTTP_TIMEOUT_MS = 3_000
private const val WARM_TIMEOUT_MS = 60_000L
/**
 * Komi given to White in matches; the half point rules out a drawn game.
 */
private const val MATCH_KOMI = 6.5
private const val SEARCH_MOVE = "move"
private const val SEARCH_SCORE = "score"
