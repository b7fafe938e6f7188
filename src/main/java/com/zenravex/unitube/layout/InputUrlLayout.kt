/*
 * Inflates a URL input bar into an AppBarLayout and turns taps on its eight image buttons into
 * ButtonType callbacks. Both constructors call init, which binds the lateinit button and EditText
 * fields from the inflated layout. It then files each button in hashMap under its view id and
 * sends every click to buttonTap, which looks up the id and passes the type and button to the
 * listener set by setOnListener. Assigning inputStatus switches which buttons are visible.
 */
package com.zenravex.unitube.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.google.android.material.appbar.AppBarLayout
import com.zenravex.unitube.R

class InputUrlLayout : AppBarLayout {
    constructor(context: Context) : super(context) {
        init(context);
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        init(context);
    }

    enum class ButtonType {
        MENU, HOME, BACK, PASTE, REFREASH, BOOKMARK, SETTING, INFO
    }

    enum class UrlInputStatus {
        NORMAL, HISTORY
    }

    /**
     * The setter hides every mapped button first, then shows one set, so the two states never mix,
     * and HOME and SETTING are shown in neither state. The starting NORMAL value does not run this
     * setter, so visibility stays as the inflated layout defines it until the first assignment.
     */
    var inputStatus = UrlInputStatus.NORMAL
        set(value) {
            field = value
            //先全部隐藏
            for(data in hashMap){
                data.value.button.visibility = View.GONE
            }
            // HISTORY shows back and paste; any other value shows menu, refresh, bookmark and
            // info.
            if(value == UrlInputStatus.HISTORY){
                //显示 后退，复制
                buttomBack.visibility = View.VISIBLE
                buttonPaste.visibility = View.VISIBLE

            } else {
                //显示菜单，刷新，书签菜单, 信息
                buttonMenu.visibility = View.VISIBLE
                buttonRefreash.visibility = View.VISIBLE
                buttonBookMark.visibility = View.VISIBLE
                buttonInfo.visibility = View.VISIBLE
            }

        }

    interface InputUrlLayoutListener {
        fun buttonTap(type: ButtonType, button: ImageButton)
    }

    /**
     * Stays null until setOnListener is called; buttonTap drops any taps before then.
     */
    private var listener: InputUrlLayoutListener? = null

    data class ButtonData(val type: ButtonType, val button: ImageButton)

    /**
     * Keyed by view id so that a clicked View can be mapped back to its ButtonType; init fills it
     * once.
     */
    private val hashMap = HashMap<Int, ButtonData>()

    lateinit var buttonMenu: ImageButton
    lateinit var buttonHome: ImageButton
    lateinit var buttomBack: ImageButton
    lateinit var buttonPaste: ImageButton
    lateinit var buttonRefreash: ImageButton

    lateinit var buttonBookMark: ImageButton
    lateinit var buttonSetting: ImageButton
    lateinit var buttonInfo: ImageButton

    lateinit var inputEditText: EditText

    fun setOnListener(inputListener: InputUrlLayoutListener) {
        listener = inputListener
    }

    private fun init(context: Context) {
        LayoutInflater.from(context)
            .inflate(R.layout.url_input_layout, this, true)
        buttonMenu = findViewById(R.id.button_menu)
        buttonHome = findViewById(R.id.button_home)
        buttomBack = findViewById(R.id.button_back)
        buttonPaste = findViewById(R.id.button_paste)
        buttonRefreash = findViewById(R.id.button_refresh)
        buttonBookMark = findViewById(R.id.button_bookmark)
        buttonSetting = findViewById(R.id.button_setting)
        buttonInfo = findViewById(R.id.button_info)

        hashMap[buttonMenu.id] = ButtonData(ButtonType.MENU, buttonMenu)
        hashMap[buttonHome.id] = ButtonData(ButtonType.HOME, buttonHome)
        hashMap[buttomBack.id] = ButtonData(ButtonType.BACK, buttomBack)
        hashMap[buttonPaste.id] = ButtonData(ButtonType.PASTE, buttonPaste)
        hashMap[buttonRefreash.id] = ButtonData(ButtonType.REFREASH, buttonRefreash)
        hashMap[buttonBookMark.id] = ButtonData(ButtonType.BOOKMARK, buttonBookMark)
        hashMap[buttonSetting.id] = ButtonData(ButtonType.SETTING, buttonSetting)
        hashMap[buttonInfo.id] = ButtonData(ButtonType.INFO, buttonInfo)


        // Runs after the map is complete, so every mapped button routes clicks through buttonTap,
        // including ones currently hidden.
        for(data in hashMap){
            data.value.button.setOnClickListener {
                buttonTap(it)
            }
        }

        inputEditText = findViewById(R.id.web_url)


    }

    /**
     * An unknown id or a missing listener makes the tap do nothing; otherwise the listener gets
     * the stored type and button, so a click on button_back yields BACK.
     */
    fun buttonTap(view: View) {
        val data:ButtonData? = hashMap[view.id]
        if(data != null && listener != null){
            listener!!.buttonTap(data.type, data.button)
        }
    }
}
