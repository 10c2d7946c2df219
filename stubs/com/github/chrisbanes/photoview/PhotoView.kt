// Replaces the PhotoView library, which no registry here serves: an ImageView whose pinch zoom stays
// between 1x and maximumScale.
package com.github.chrisbanes.photoview

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView(context: Context) : ImageView(context) {

    var maximumScale = 3f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            pivotX = detector.focusX
            pivotY = detector.focusY
            val scale = (scaleX * detector.scaleFactor).coerceIn(1f, maximumScale)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
