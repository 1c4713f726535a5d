package com.brinotra.lumingo.ui

import com.brinotra.lumingo.model.Move

/** 分支帧：整盘招法与当时的光标位置。 */
internal class BranchFrame(val moves: List<Move>, val cursor: Int)
