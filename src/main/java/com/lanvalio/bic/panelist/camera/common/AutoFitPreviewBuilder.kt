package com.lanvalio.bic.panelist.camera.common

import android.graphics.Matrix
import android.view.TextureView
import android.view.ViewGroup
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig

/**
 * Builds an AutoFitPreview whose output is shown on a TextureView: each new output replaces the
 * view's texture, and the view is transformed so the camera image keeps its aspect ratio while
 * filling the view, whatever the view's size.
 */
class AutoFitPreviewBuilder private constructor(config: PreviewConfig, textureView: TextureView) {

    val preview = AutoFitPreview(config)

    private var output: Preview.PreviewOutput? = null

    init {
        preview.setOnPreviewOutputUpdateListener { newOutput ->
            // A TextureView only takes a new texture when it is attached again.
            val parent = textureView.parent as ViewGroup
            val index = parent.indexOfChild(textureView)
            parent.removeView(textureView)
            parent.addView(textureView, index)
            textureView.setSurfaceTexture(newOutput.surfaceTexture)

            output = newOutput
            preview.setOutputSize(newOutput.textureSize)
            updateTransform(textureView)
            preview.notifyOutputListener(newOutput)
        }
        textureView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            updateTransform(view as TextureView)
        }
    }

    private fun updateTransform(textureView: TextureView) {
        val out = output ?: return
        val width = textureView.width.toFloat()
        val height = textureView.height.toFloat()
        if (width == 0f || height == 0f || out.textureSize.width == 0 || out.textureSize.height == 0) {
            return
        }
        val cx = width / 2
        val cy = height / 2
        val matrix = Matrix()
        matrix.postRotate(out.rotationDegrees.toFloat(), cx, cy)

        // The texture is stretched over the whole view: scale one axis back to its aspect ratio.
        val size = out.textureSize
        val bufferRatio = if (out.rotationDegrees % 180 == 0) size.width.toFloat() / size.height
                          else size.height.toFloat() / size.width
        val viewRatio = width / height
        if (bufferRatio > viewRatio) {
            matrix.postScale(bufferRatio / viewRatio, 1f, cx, cy)
        } else {
            matrix.postScale(1f, viewRatio / bufferRatio, cx, cy)
        }
        textureView.setTransform(matrix)
    }

    companion object {
        fun build(config: PreviewConfig, textureView: TextureView): AutoFitPreview =
            AutoFitPreviewBuilder(config, textureView).preview
    }
}
