/*
 * A custom top bar view that inflates its own layout, routes six buttons through one tap handler,
 * and switches between a normal bar and a status bar for search or delete modes. A tap goes to
 * buttonTap, which finds the tapped view's id in a map, tells the listener, and may then change
 * currentStatus. The currentStatus setter hides both bars, notifies the listener, and shows the
 * bar and child views for the new mode. The constructors run init, so the lateinit views exist
 * before any status change. backPressed lets a host leave a mode before handling back itself.
 */
package com.zenravex.unitube.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenravex.unitube.R

class FileTopBarLayout : ConstraintLayout {

    enum class ButtonType {
        HOME, SEARCH, SORT, DELETE, DELETE_IN_STATUS, BACK_IN_STATUS
    }

    enum class TopBarStatus {
        NORMAL, SEARCH, DELETE
    }

    data class ButtonData(val type: ButtonType, val button: ImageButton)

    interface FileTopBarLayoutListener {
        fun buttonTap(buttonData: ButtonData)
        fun statusChange(status: TopBarStatus)
    }

    lateinit var topBarLayout: LinearLayout
    lateinit var statusBarLayout: LinearLayout
    lateinit var editTextInStatusBar:  AppCompatEditText
    lateinit var searchButtonInStatusBar: ImageButton
    lateinit var deleteButtonInStatusBar: ImageButton
    lateinit var closeButtonInStatusBar: ImageButton
    lateinit var titleInStatusBar: TextView

    lateinit var titleText:  TextView
    lateinit var buttonHome: ImageButton
    lateinit var buttonSort: ImageButton
    lateinit var buttonDelete: ImageButton
    lateinit var buttonSearch: ImageButton

    /**
     * Maps each view id to its ButtonData so one click handler serves every button; two buttons
     * sharing an id would leave only the later entry, and only mapped buttons get a click
     * listener.
     */
    private val hashMap = HashMap<Int, ButtonData>()

    private var listener: FileTopBarLayoutListener? = null

    var currentStatus: TopBarStatus = TopBarStatus.NORMAL
        set(value) {
            // Both bars are hidden first so only the bar for the new mode ends up visible; the
            // listener hears of the change before the views update, even when the value is
            // unchanged.
            field = value
            topBarLayout.visibility = View.INVISIBLE
            statusBarLayout.visibility = View.INVISIBLE

            listener?.statusChange(value)

            when (value) {
                TopBarStatus.NORMAL -> {
                    topBarLayout.visibility = View.VISIBLE
                }
                TopBarStatus.SEARCH -> {
                    statusBarLayout.visibility = View.VISIBLE
                    editTextInStatusBar.visibility = View.VISIBLE
                    deleteButtonInStatusBar.visibility = View.GONE
                    titleInStatusBar.visibility = View.GONE
                }
                TopBarStatus.DELETE -> {
                    statusBarLayout.visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the edit text's space, so the status bar
                    // layout doesn't shift between search and delete modes.
                    editTextInStatusBar.visibility = View.INVISIBLE
                    deleteButtonInStatusBar.visibility = View.VISIBLE
                    titleInStatusBar.visibility = View.VISIBLE
                }
            }
        }
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    fun init(context: Context){
        // Passing this with attachToRoot true adds the inflated views as children, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.files_top_bar_layout, this, true)

        topBarLayout = findViewById(R.id.top_bar)
        statusBarLayout = findViewById(R.id.status_bar)
        editTextInStatusBar = findViewById(R.id.edittext_in_status_bar)
        searchButtonInStatusBar = findViewById(R.id.icon_search_in_status_bar)
        deleteButtonInStatusBar = findViewById(R.id.icon_delete_in_status_bar)
        closeButtonInStatusBar = findViewById(R.id.icon_back_in_status_bar)
        titleInStatusBar = findViewById(R.id.text_selected)

        titleText = findViewById(R.id.text_title)
        buttonHome = findViewById(R.id.menu_nav)
        buttonSort = findViewById(R.id.icon_sort)
        buttonDelete = findViewById(R.id.icon_delete)
        buttonSearch = findViewById(R.id.icon_search)

        hashMap[buttonHome.id] = ButtonData(ButtonType.HOME, buttonHome)
        hashMap[buttonSort.id] = ButtonData(ButtonType.SORT, buttonSort)
        hashMap[buttonDelete.id] = ButtonData(ButtonType.DELETE, buttonDelete)
        hashMap[buttonSearch.id] = ButtonData(ButtonType.SEARCH, buttonSearch)
        hashMap[deleteButtonInStatusBar.id] = ButtonData(ButtonType.DELETE_IN_STATUS, deleteButtonInStatusBar)
        hashMap[closeButtonInStatusBar.id] = ButtonData(ButtonType.BACK_IN_STATUS, closeButtonInStatusBar)

        for (button in hashMap) {
            button.value.button.setOnClickListener {buttonTap(it)}
        }

    }

    /**
     * Only hides these buttons; they stay hidden for the life of the view unless a caller shows
     * them.
     */
    fun showInDownloadPage(){
        buttonSearch.visibility = View.GONE
        buttonSort.visibility = View.GONE
    }

    fun showInSettingActivity(){
        buttonSearch.visibility = View.GONE
        buttonSort.visibility = View.GONE
        buttonDelete.visibility = View.GONE
    }

    /**
     * Returns true when it consumed the back press by going from SEARCH or DELETE to NORMAL; in
     * NORMAL it returns false so the caller handles back.
     */
    fun backPressed() : Boolean {
        if(currentStatus != TopBarStatus.NORMAL){
            currentStatus = TopBarStatus.NORMAL
            return true
        }

        return false
    }

    fun changeBackIcon(resId: Int = R.drawable.baseline_arrow_back_24){
        buttonHome.setImageResource(resId)
    }

    fun changeTilte(text: String) {
        titleText.text = text
    }

    fun changeTitleInStatusBar(text: String) {
        titleInStatusBar.text = text
    }

    fun setListener(lis: FileTopBarLayoutListener){
        listener = lis
    }

    fun buttonTap(view: View){
        // Ids missing from the map are ignored. Tapping buttonDelete, for example, first sends
        // buttonTap(DELETE) and then, through the setter, statusChange(DELETE); HOME, SORT and
        // DELETE_IN_STATUS only notify.
        val data = hashMap[view.id]
        if(data != null){
            listener?.buttonTap(data)

            when(data.type){
                ButtonType.DELETE -> currentStatus = TopBarStatus.DELETE
                ButtonType.BACK_IN_STATUS ->currentStatus = TopBarStatus.NORMAL
                ButtonType.SEARCH -> currentStatus = TopBarStatus.SEARCH
                else -> {

                }
            }
        }
    }
}
