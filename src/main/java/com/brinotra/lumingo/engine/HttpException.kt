package com.brinotra.lumingo.engine

import java.io.IOException

// 带 HTTP 状态码的 IOException。
private class HttpException(val status: Int, message: String) : IOException(message)
