/*
 * Pages through image files with Glide, one PhotoView per page. Each page's PhotoView is moved out
 * of its inflated layout straight into the pager, and that same view is the page key, so lookup
 * and removal compare it by identity. All pages share one click listener, and no pager state is
 * saved.
 */
package com.zenmevik.explorer.gallery

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.github.chrisbanes.photoview.PhotoView
import com.zenmevik.explorer.R
import java.io.File

class ImagePagerAdapter(private var context: Context, private var images: List<String>): PagerAdapter() {

    private val glide: RequestManager = Glide.with(context)
    /**
     * Both fields are overwritten on each instantiation, so they refer only to the last page
     * built.
     */
    private lateinit var currentView: View
    private lateinit var photoView: PhotoView
    override fun getCount(): Int {
       return images.size
    }

    override fun isViewFromObject(view: View, pageKey: Any): Boolean {
        return view ==  pageKey
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imagesView = LayoutInflater.from(context).inflate(R.layout.images_layout, container,false)
        currentView = imagesView
        photoView = currentView.findViewById(R.id.photo_view)
        photoView.setOnClickListener(PhotoClickListener.instance)
        // Only a lowercase "gif" extension takes the explicit animated branch; other names use
        // Glide's default load.
        if(File(images[position]).extension == "gif") {
            glide.asGif().load(File(images[position])).into(photoView)
        } else {
            glide.load(File(images[position])).into(photoView)
        }
        // A view that still has a parent cannot be added to another ViewGroup, so it is detached
        // from the inflated root first.
        if(photoView.parent != null) {
        val parentViewGroup = photoView.parent as ViewGroup
            parentViewGroup.removeView(photoView)
        }
            container.addView(photoView)
        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, pageKey: Any) {
        container.removeView(pageKey as View)
    }

    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }
}
