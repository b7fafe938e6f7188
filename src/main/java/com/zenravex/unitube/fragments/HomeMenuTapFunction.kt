package com.zenravex.unitube.fragments

import android.widget.EditText
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils

/**
 * The drawer's home item (HOME_MENU_TAP): the pager already turns to the home page; an address box
 * still being typed in loses its focus and keyboard.
 */
class HomeMenuTapFunction : Function<Any?, Any?> {
    override fun function(vararg data: Any?): Any? {
        val view = Tools.activity?.currentFocus
        if (view is EditText) {
            view.clearFocus()
            Utils.hideKeyboard(view)
        }
        return null
    }
}
