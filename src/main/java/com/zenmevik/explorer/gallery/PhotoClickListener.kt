package com.zenmevik.explorer.gallery

import android.view.View
import com.zenmevik.explorer.activities.ImagesActivity

/**
 * One shared instance serves every page. A click does nothing while ImagesActivity.instance is
 * null.
 */
class PhotoClickListener : View.OnClickListener {
    companion object {
        val instance = PhotoClickListener()
    }
    override fun onClick(view: View?) {
        ImagesActivity.instance?.toggleFullScreen()
    }
}
