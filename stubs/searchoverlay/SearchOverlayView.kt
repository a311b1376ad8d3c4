/*
 * Stand-in: a small search overlay written for this project in place of a search view library that
 * is not served. It holds only what the app calls: open it, tell whether it is open, close it, and
 * hand the typed query to a listener when the user submits it from the keyboard.
 */
package searchoverlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout

class SearchOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Receives the query typed into the overlay when it is submitted. */
    fun interface OnQuerySubmitListener {
        fun onQuerySubmit(query: String)
    }

    private val searchText = EditText(context).apply {
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        hint = context.getString(android.R.string.search_go)
    }

    var isSearchOpen = false
        private set

    private var listener: OnQuerySubmitListener? = null

    init {
        addView(searchText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        visibility = GONE
        searchText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                submitQuery()
                true
            } else false
        }
    }

    fun setOnQuerySubmitListener(listener: OnQuerySubmitListener?) {
        this.listener = listener
    }

    fun showSearch() {
        visibility = VISIBLE
        isSearchOpen = true
        searchText.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun closeSearch() {
        if (!isSearchOpen) return
        searchText.setText("")
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(searchText.windowToken, 0)
        visibility = GONE
        isSearchOpen = false
    }

    /** Hands a non-blank query to the listener; the overlay stays open over the results. */
    private fun submitQuery() {
        val query = searchText.text.toString().trim()
        if (query.isNotEmpty()) listener?.onQuerySubmit(query)
    }
}
