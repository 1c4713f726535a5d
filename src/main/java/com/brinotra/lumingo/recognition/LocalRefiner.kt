package com.brinotra.lumingo.recognition

class LocalRefiner(val net: OrtNet, val contextGrids: Double)
