/*
 * Keeps size_sort exclusive in the sort dialog. showSortDialog attaches this listener to size_sort
 * and passes both name buttons, both date buttons, size_sort_desc and both type buttons. Checking
 * ascending size order clears every other mode.
 */
package com.zenmevik.explorer

import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.RadioButton

// Unchecks the given radio buttons once the observed one gets checked
class SizeSortRadioListener(one: RadioButton, two: RadioButton, three: RadioButton,
                            four: RadioButton, five: RadioButton, six: RadioButton,
                            seven: RadioButton) : OnCheckedChangeListener{
    /**
     * The fields keep the constructor arguments in showSortDialog's order: name, name_desc, date,
     * date_desc, size_desc, type, type_desc.
     */
    private val radio1: RadioButton = one
    private val radio2: RadioButton = two
    private val radio3: RadioButton = three
    private val radio4: RadioButton = four
    private val radio5: RadioButton = five
    private val radio6: RadioButton = six
    private val radio7: RadioButton = seven
    /**
     * For example, with size_sort_desc checked, a tap on size_sort clears size_sort_desc. The rest
     * were already unchecked.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only a check acts, and unchecking does nothing. Clearing a checked button can fire its
        // own listener with false, so a chain of these listeners stops after one step.
        if(isChecked){
            radio1.isChecked = false
            radio2.isChecked = false
            radio3.isChecked = false
            radio4.isChecked = false
            radio5.isChecked = false
            radio6.isChecked = false
            radio7.isChecked = false
        }
    }
}
