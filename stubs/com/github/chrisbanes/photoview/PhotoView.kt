/*
 * A small stand-in for the PhotoView library, which is not served here: an ImageView that shows the
 * image scaled to fit, with only the members the app calls (the ImageView ones).
 */
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Unlike PhotoView, this stub has no pinch or double-tap zoom.
 */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
