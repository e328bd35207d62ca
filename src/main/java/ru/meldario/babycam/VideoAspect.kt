package ru.meldario.babycam

import android.graphics.Matrix
import android.view.TextureView

/** Keeps a video's aspect ratio inside a TextureView, centred, with bars where it doesn't fill. */
object VideoAspect {
    fun fit(view: TextureView, videoWidth: Int, videoHeight: Int) {
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        if (width <= 0f || height <= 0f || videoWidth <= 0 || videoHeight <= 0) return
        val scale = minOf(width / videoWidth, height / videoHeight)
        val matrix = Matrix()
        // The texture is stretched over the whole view; scale it back to the video's own shape.
        matrix.setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        view.setTransform(matrix)
    }
}
