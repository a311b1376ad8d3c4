/*
 * Replaces Toolbar's own title drawing with a vertical box of two TextViews centred in the bar.
 * Every setTitle or setSubtitle call, including those made by the superclass constructor, goes
 * through the overrides. These hand the text to the plain Toolbar until the views exist. init
 * builds the views, then moves any text set during construction into them and clears Toolbar's
 * copy so it is not drawn twice. Each view is shown only when its flag is on and its text is
 * non-empty.
 */
package com.zenmevik.explorer.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

/**
 * A Toolbar whose title and subtitle are drawn centred in their own TextViews.
 */
class CenteredToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Toolbar(context, attrs) {

    // Toolbar's constructor may call setTitle/setSubtitle before these views exist; until then
    // the plain Toolbar title is used and moved over in init.
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    /**
     * Combined with the text in setTitle: the title view shows only when this is true and the
     * title is non-empty.
     */
    private var showTitle = true
    private var showSubtitle = true

    init {
        titleView = TextView(context).apply {
            setSingleLine()
            gravity = Gravity.CENTER
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
        }
        subtitleView = TextView(context).apply {
            setSingleLine()
            gravity = Gravity.CENTER
            textSize = 14f
        }
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(titleView)
            addView(subtitleView)
        }
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Read through super, because once titleView is set the getTitle override returns the
        // view's text, which is still empty here.
        val initialTitle = super.getTitle()
        val initialSubtitle = super.getSubtitle()
        // Cleared so Toolbar's built-in title no longer shows the same text under the centred one.
        super.setTitle(null)
        super.setSubtitle(null)
        setTitle(initialTitle)
        setSubtitle(initialSubtitle)
    }

    override fun setTitle(title: CharSequence?) {
        // While the superclass constructor runs, the lateinit fields are not yet set, so the call
        // falls through to Toolbar.
        if (!::titleView.isInitialized) return super.setTitle(title)
        titleView.text = title
        // Null or empty text gives GONE, so the box collapses and the subtitle alone stays
        // centred.
        titleView.visibility = if (showTitle && !title.isNullOrEmpty()) VISIBLE else GONE
    }

    override fun getTitle(): CharSequence? =
        if (::titleView.isInitialized) titleView.text else super.getTitle()

    override fun setSubtitle(subtitle: CharSequence?) {
        if (!::subtitleView.isInitialized) return super.setSubtitle(subtitle)
        subtitleView.text = subtitle
        subtitleView.visibility = if (showSubtitle && !subtitle.isNullOrEmpty()) VISIBLE else GONE
    }

    override fun getSubtitle(): CharSequence? =
        if (::subtitleView.isInitialized) subtitleView.text else super.getSubtitle()

    fun setShowTitle(show: Boolean) {
        showTitle = show
        // Re-applies the current text so the new flag takes effect at once; setShowTitle(false)
        // hides the title but keeps its text for a later true.
        setTitle(title)
    }

    fun setShowSubtitle(show: Boolean) {
        showSubtitle = show
        setSubtitle(subtitle)
    }
}
