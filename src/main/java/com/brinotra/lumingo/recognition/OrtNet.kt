/*
 * Wraps one ONNX Runtime session, built with default session options from either a model file path
 * or an in-memory byte array. run sends a single float tensor under the input name "input" and
 * returns the first output flattened into a new array. close releases the session.
 */
package com.brinotra.lumingo.recognition

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer

public class OrtNet private constructor(private val session: OrtSession) : AutoCloseable {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()

    @Throws(OrtException::class)
    public constructor(file: File) : this(
        OrtEnvironment.getEnvironment().createSession(file.absolutePath, OrtSession.SessionOptions()),
    )

    @Throws(OrtException::class)
    public constructor(bytes: ByteArray) : this(
        OrtEnvironment.getEnvironment().createSession(bytes, OrtSession.SessionOptions()),
    )

    public fun run(data: FloatArray, shape: LongArray): FloatArray {
        // The product of shape must equal data.size. Both use blocks close the tensor and the
        // results even when the run throws.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape).use { tensor ->
            session.run(mapOf("input" to tensor)).use { results ->
                val outTensor = results[0] as OnnxTensor
                val buf = outTensor.floatBuffer
                // The output is copied into a plain array before use closes the results that own
                // the tensor.
                val out = FloatArray(buf.remaining())
                buf.get(out)
                return out
            }
        }
    }

    @Throws(OrtException::class)
    override fun close() {
        session.close()
    }
}
