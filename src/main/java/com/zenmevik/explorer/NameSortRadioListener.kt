/*
 * Keeps name_sort exclusive in the sort dialog. showSortDialog attaches this listener to name_sort
 * and passes name_sort_desc and the six date, size and type buttons. Checking ascending name order
 * leaves it as the sole choice.
 */
package com.zenmevik.explorer

import android.widget.CompoundButton
import android.widget.RadioButton

/**
 * Unchecks all seven given buttons when any watched button becomes checked. Unchecking fires their
 * listeners with false, which do nothing, so the calls never loop.
 */
class NameSortRadioListener(private val radioA: RadioButton,
                            private val radioB: RadioButton,
                            private val radioC: RadioButton,
                            private val radioD: RadioButton,
                            private val radioE: RadioButton,
                            private val radioF: RadioButton,
                            private val radioG: RadioButton) : CompoundButton.OnCheckedChangeListener {

    /**
     * Only a change to checked acts; unchecking any button leaves the rest alone.
     */
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
            // The targets are fixed at construction and the button argument is not read. Setting
            // false on an already unchecked button raises no further event.
            if (checked) {
                radioA.isChecked = false
                radioB.isChecked = false
                radioC.isChecked = false
                radioD.isChecked = false
                radioE.isChecked = false
                radioF.isChecked = false
                radioG.isChecked = false
            }
    }
}
