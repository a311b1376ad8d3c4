/*
 * Wires each row's tap, long-press and checkbox events once per holder, creating a handler object
 * per event with the row's position.
 */
package com.zenmevik.explorer.adapters.files

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zenmevik.explorer.ResourceIds

class CheckedViewHolder(
    itemView: View
): RecyclerView.ViewHolder(itemView) {

    init {
        itemView.apply {
            setOnClickListener {
                // adapterPosition is read when the event fires, so it follows moves after binding.
                FileItemHolder(itemView, adapterPosition)
            }

            findViewById<AppCompatCheckBox>(ResourceIds.checkbox)
                .setOnCheckedChangeListener { _, isChecked ->
                FilesToolbarTitleUpdater(itemView, adapterPosition, isChecked)
            }

            setOnLongClickListener {
                ViewHolderLongClick(adapterPosition)
                // Returning true consumes the long press, so no ordinary click follows.
                true
            }
        }
    }
}
