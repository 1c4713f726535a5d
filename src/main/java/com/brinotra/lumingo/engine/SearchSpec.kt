package com.brinotra.lumingo.engine

import com.brinotra.lumingo.sgf.SgfPosition

// Parameters of one search request; startedAt is filled in once the search begins.
internal data class SearchSpec(
    val token: Int, val kind: String, val revision: Int,
    val position: SgfPosition, val deadlineMs: Long, val stopAtMs: Long,
    var startedAt: Long = 0
)
