package com.lanvalio.bic.panelist.camera.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

/**
 * Turns camera images into upright bitmaps. The orientation matrix turns a frame by the degrees the
 * camera reports, clockwise about its origin; mapping the frame's rect through it gives the upright
 * frame's size.
 */
class ImageUtils {

    companion object {

        /** Decodes a captured JPEG image (its first plane) and turns it upright. */
        fun decodeBitmap(image: ImageProxy, rotationDegrees: Int): Bitmap {
            val buffer = image.image!!.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (rotationDegrees == 0) {
                return bitmap
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                    getOrientationMatrix(rotationDegrees), true)
        }

        fun getOrientationMatrix(rotationDegrees: Int): Matrix {
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            return matrix
        }
    }
}
