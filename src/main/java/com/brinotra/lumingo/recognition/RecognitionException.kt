package com.brinotra.lumingo.recognition

/** 识别失败时抛出。*/
public class RecognitionException(message: String) : RuntimeException(message)
