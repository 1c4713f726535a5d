/*
 * Loads thirteen ONNX networks by fixed file name, either from a directory or through a supplied
 * loader, then wires them into four Recognizer configurations and a Router. All networks are
 * loaded in a fixed order before any recognizer is built. If a load throws, the networks already
 * opened are closed and the exception is rethrown. The recognizers and the router hold references
 * to the same network instances this bundle owns, so close() on the bundle ends their sessions
 * too.
 */
package com.brinotra.lumingo.recognition

import ai.onnxruntime.OrtException
import java.io.File

/** 按固定文件名加载 13 个 .onnx 模型，并装配四个识别器与路由。*/
public class ModelBundle : AutoCloseable {
    public val source: OrtNet
    public val maskScreen: OrtNet
    public val maskPhoto: OrtNet
    public val maskPhotoAlt: OrtNet
    public val maskFallback: OrtNet
    public val refineScreen: OrtNet
    public val refinePhoto: OrtNet
    public val globalMain: OrtNet
    public val globalAlt: OrtNet
    public val clsPhoto: OrtNet
    public val clsGlare: OrtNet
    public val clsScreen: OrtNet
    public val clsSelector: OrtNet

    public val screen: Recognizer
    public val photo: Recognizer
    public val photoAlternate: Recognizer
    public val fallback: Recognizer
    public val router: Router

    /** 从 [directory] 下按文件名加载各模型。*/
    public constructor(directory: File) : this(load = { name -> OrtNet(File(directory, name)) })

    /** 由 [load] 按文件名提供各模型。 */
    public constructor(load: (String) -> OrtNet) {
        // All models are loaded before any recognizer is built, because the recognizers and the
        // router take these instances. When one fails to load, those already loaded are closed.
        val opened = ArrayList<OrtNet>()
        // Records each network in opened only after load returns, so a failing load closes just
        // the earlier ones; the failed network never entered the list.
        val take = { name: String ->
            try { load(name).also { opened.add(it) } } catch (e: Exception) { opened.forEach { it.close() }; throw e }
        }
        source = take("source.onnx")
        maskScreen = take("mask_screen.onnx")
        maskPhoto = take("mask_photo.onnx")
        maskPhotoAlt = take("mask_photo_alt.onnx")
        maskFallback = take("mask_fallback.onnx")
        refineScreen = take("refine_screen.onnx")
        refinePhoto = take("refine_photo.onnx")
        globalMain = take("global_main.onnx")
        globalAlt = take("global_alt.onnx")
        clsPhoto = take("cls_photo.onnx")
        clsGlare = take("cls_glare.onnx")
        clsScreen = take("cls_screen.onnx")
        clsSelector = take("cls_selector.onnx")

        // Passes no inferenceSize, global or glare networks, so the screen recognizer takes
        // whatever Recognizer defaults those to.
        screen = Recognizer(
            corner = maskScreen,
            classifier = clsScreen,
            refiner = LocalRefiner(refineScreen, 4.0),
        )
        // Differs from photoAlternate only in its mask and its inferenceSize of 448.
        photo = Recognizer(
            corner = maskPhoto,
            classifier = clsPhoto,
            refiner = LocalRefiner(refinePhoto, 4.0),
            inferenceSize = 448,
            global = globalMain,
            globalAlternate = globalAlt,
            globalAlternateIterations = 5,
            glare = clsGlare,
        )
        // Omits inferenceSize, so it uses Recognizer's default instead of photo's 448, while
        // sharing every other network with photo.
        photoAlternate = Recognizer(
            corner = maskPhotoAlt,
            classifier = clsPhoto,
            refiner = LocalRefiner(refinePhoto, 4.0),
            global = globalMain,
            globalAlternate = globalAlt,
            globalAlternateIterations = 5,
            glare = clsGlare,
        )
        // Reuses the photo classifier and the refinePhoto network with its own mask, and has no
        // global or glare networks.
        fallback = Recognizer(
            corner = maskFallback,
            classifier = clsPhoto,
            refiner = LocalRefiner(refinePhoto, 4.0),
            inferenceSize = 448,
        )
        // The router gets the source network plus all four recognizers, and uses clsSelector as
        // the grid selector with the grid fallback switched on.
        router = Router(
            source = source,
            screen = screen,
            photo = photo,
            photoAlternate = photoAlternate,
            fallback = fallback,
            screenGridSelector = clsSelector,
            screenGridFallback = true,
        )
    }

    /** 关闭 13 个模型的 ORT Session。 */
    @Throws(OrtException::class)
    override fun close() {
        // Closes in the same order the networks were loaded; an OrtException from one close
        // propagates at once, and the remaining ones in the list are then not closed.
        listOf(
            source, maskScreen, maskPhoto, maskPhotoAlt, maskFallback,
            refineScreen, refinePhoto, globalMain, globalAlt,
            clsPhoto, clsGlare, clsScreen, clsSelector,
        ).forEach { it.close() }
    }
}
