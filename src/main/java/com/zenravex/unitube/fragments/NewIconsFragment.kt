/*
 * Shows a home screen of website icons in three view states: a normal grid, URL input with
 * history, and the full icon list. A delete mode can be laid over the full grid. onCreateView
 * inflates and binds the views and wires the listeners. updateSiteIcons then merges the configured
 * icons into the lists held by Utils, copies them into webIconSites, decodes their bitmaps from
 * assets and builds both grid adapters. Icon taps, history taps and submitted text become URLs
 * published as WEB_ICON_TAP through ObservableManager, while menu taps go to the host through
 * OnListFragmentInteractionListener. The currentStatus and deleteStatus setters do the view
 * switching, so they may only be assigned after initView has run.
 */
package com.zenravex.unitube.fragments

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.WebIconAdapter
import com.zenravex.unitube.data.WebIconInfo
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.layout.InputUrlLayout
import com.zenravex.unitube.layout.UrlHistoryLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Configuration
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.UtilsKotlin

class NewIconsFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    private var mListener: OnListFragmentInteractionListener? = null
    /**
     * Every assignment re-applies visibility. NORMAL hides the input and the keyboard. TOP shows
     * the input with history, opens the keyboard and refreshes the clipboard and recent-URL
     * entries. ICONALL swaps history for the full grid. Any other state only stores the value.
     */
    var currentStatus = IconFragmentState.NORMAL
        set(status) {
            field = status
            val titleTextView = currentView.findViewById<TextView>(R.id.title)
            when (status) {
                IconFragmentState.NORMAL -> {
                    normalLayout.visibility = View.VISIBLE
                    inputLayout.visibility = View.GONE
                    Utils.hideKeyboard(editText)
                }
                IconFragmentState.TOP -> {
                    normalLayout.visibility = View.GONE
                    inputLayout.visibility = View.VISIBLE
                    urlHistoryLayout.visibility = View.VISIBLE
                    iconAllLayout.visibility = View.GONE
                    Utils.showSoftKeyboard(editText)
                    urlHistoryLayout.checkClipboard()
                    urlHistoryLayout.updateRecentUrls()
                }
                IconFragmentState.ICONALL -> {
                    urlHistoryLayout.visibility = View.GONE
                    inputLayout.visibility = View.VISIBLE
                    iconAllLayout.visibility = View.VISIBLE
                }
                else -> {}
            }
        }

    private lateinit var currentView: View
    private lateinit var inputUrlLayout: InputUrlLayout
    private lateinit var editText: EditText
    private lateinit var deleteStatusButton: ImageButton
    private lateinit var deleteButtonInBar: ImageButton
    private lateinit var normalLayout: ConstraintLayout
    private lateinit var inputLayout: ConstraintLayout
    private lateinit var pasteLayout: LinearLayout
    private lateinit var deleteBarLayout: LinearLayout
    private lateinit var buyLayout: LinearLayout
    private lateinit var urlHistoryLayout: UrlHistoryLayout
    private lateinit var iconAllLayout: ConstraintLayout
    private lateinit var hotSiteGrid: GridView
    private lateinit var allSiteGrid: GridView
    private lateinit var deleteCheckBox: CheckBox

    /**
     * Rebuilt by updateSiteIcons with hot entries first, then the rest. The full-grid adapter
     * receives this same list, so the isShowDelete flags set through the grid are what
     * changeCheckTextShow and the select-all box read.
     */
    val webIconSites = mutableListOf<WebIconInfo>()

    /**
     * The cast needs the adapter that updateSiteIcons installs; before that the adapter is null
     * and the cast throws. True shows checkboxes, the delete bar and the select-all box and hides
     * the URL input and the delete-entry button; false reverses all of them.
     */
    var deleteStatus = false
        set(status) {
            field = status
            val webIconAdapter = allSiteGrid.adapter as WebIconAdapter
            webIconAdapter.showCheckbox = status
            webIconAdapter.notifyDataSetChanged()
            changeCheckTextShow()
            deleteBarLayout.visibility = if (status) View.VISIBLE else View.GONE
            deleteCheckBox.visibility = if (status) View.VISIBLE else View.INVISIBLE
            inputUrlLayout.visibility = if (!status) View.VISIBLE else View.INVISIBLE
            deleteStatusButton.visibility = if (status) View.INVISIBLE else View.VISIBLE
        }

    /**
     * The values written by newInstance are read back here and only stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            param1 = arguments!!.getString(ARG_PARAM1)
            param2 = arguments!!.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        currentView = inflater.inflate(R.layout.fragment_new_icons, container, false)
        // initView must run before the view is returned, because it binds every lateinit field
        // that the setters and listeners use.
        initView()
        return currentView
    }

    /**
     * The order matters: initIcons binds the grids and deleteCheckBox, initEditText sets editText
     * for the currentStatus setter, and initListener binds buyLayout before checkShowByRegister
     * reads it.
     */
    private fun initView() {
        normalLayout = currentView.findViewById(R.id.state_normal_layout)
        inputLayout = currentView.findViewById(R.id.state_input_layout)
        pasteLayout = currentView.findViewById(R.id.paste_layout)
        deleteBarLayout = currentView.findViewById(R.id.delete_bar)
        inputUrlLayout = currentView.findViewById(R.id.input_url_layout)
        urlHistoryLayout = currentView.findViewById(R.id.url_history_layout)
        iconAllLayout = currentView.findViewById(R.id.icon_all_layout)

        // 设定默认状态为 URL 历史
        inputUrlLayout.inputStatus = InputUrlLayout.UrlInputStatus.HISTORY

        // 设置事件监听
        inputUrlLayout.setOnListener(object : InputUrlLayout.InputUrlLayoutListener {
            override fun buttonTap(type: InputUrlLayout.ButtonType, button: ImageButton) {
                when (type) {
                    // The Boolean from backPressed is ignored here; the button only triggers the
                    // same state unwinding.
                    InputUrlLayout.ButtonType.BACK -> backPressed()
                    InputUrlLayout.ButtonType.PASTE -> {
                        // The typed text is put on the clipboard first, so the switch to TOP
                        // below, which calls checkClipboard, can pick it up.
                        Utils.copyToClipboard(editText.text.toString())
                        currentStatus = IconFragmentState.TOP
                        Utils.showToast(getString(R.string.link_copied_to_clipboard))
                    }
                    else -> {}
                }
            }
        })

        // 在导航栏中的返回按钮
        currentView.findViewById<ImageButton>(R.id.button_back_in_status_bar).setOnClickListener { deleteStatus = false }
        initIcons()
        initEditText()
        initUrlHistory()
        initListener()
        checkShowByRegister()
    }

    fun initListener() {
        // The first data item is cast to String, so an empty call or a non-String first item
        // throws. Only "addWeb" acts: it leaves delete mode and rebuilds the icon lists.
        ObservableManager.newInstance()
            .registerObserver(EventName.INDEX_FRAGMENT, object : Function<Any?, Any?> {
                override fun function(vararg data: Any?): Any? {
                    val status = data[0] as String
                    if (status == "addWeb") {
                        deleteStatus = false
                        updateSiteIcons();
                    }
                    return null
                }
            })

        // ====== initMenu
        val menuIcon: ImageView = currentView.findViewById(R.id.icon_menu)
        // Bound here rather than in initView, so checkShowByRegister is only valid after
        // initListener.
        buyLayout = currentView.findViewById(R.id.buy_layout)
        val settingIcon: ImageView = currentView.findViewById(R.id.icon_setting)
        val helpIcon: ImageView = currentView.findViewById(R.id.icon_help)
        val buyIcon: ImageView = currentView.findViewById(R.id.buy_icon)
        val register: TextView = currentView.findViewById(R.id.register_icon)

        // Each control maps to one MenuType and is forwarded to the host captured in onAttach.
        menuIcon.setOnClickListener { mListener?.onIconsFragmentMenuTap(MenuType.MENU) }
        buyIcon.setOnClickListener { mListener?.onIconsFragmentMenuTap(MenuType.BUY) }
        register.setOnClickListener { mListener?.onIconsFragmentMenuTap(MenuType.REGISTER) }
        settingIcon.setOnClickListener { mListener?.onIconsFragmentMenuTap(MenuType.SETTING) }
        helpIcon.setOnClickListener { mListener?.onIconsFragmentMenuTap(MenuType.HELP) }
    }

    fun checkShowByRegister() {
        println("检测是否已注册...")
        val isRegister = Utils.isRegister()
        // INVISIBLE rather than GONE keeps the layout's space when registered. The method can be
        // called again to refresh the state.
        buyLayout.visibility = if (isRegister) View.INVISIBLE else View.VISIBLE
    }

    fun initUrlHistory() {
        urlHistoryLayout.setOnUrlHistoryLayoutListener(object: UrlHistoryLayout.UrlHistoryLayoutListener {
            // A history URL is published as it is, without the scheme check the editor action
            // applies, and the screen returns to NORMAL.
            override fun textUrlTap(url: String) {
                ObservableManager.newInstance().notify(EventName.WEB_ICON_TAP, url)
                currentStatus = IconFragmentState.NORMAL
            }

            // The URL is only placed in the box, with the cursor moved to its end, so the user can
            // keep editing; nothing is opened.
            override fun texturlEdit(url: String) {
                editText.setText(url)
                editText.setSelection(url.length)
            }
        })
    }

    fun initEditText() {
        currentView.findViewById<EditText>(R.id.edit_text).setOnClickListener {
            currentStatus = IconFragmentState.TOP
        }
        editText = inputUrlLayout.inputEditText
        editText.setOnEditorActionListener { textView, actionId, keyEvent ->
            println("完成事件:" + editText.text)
            var url = editText?.text.toString()
            if (!Patterns.WEB_URL.matcher(url)
                    .matches() && !URLUtil.isValidUrl(url)
            ) {
                url =
                    "https://www.youtube.com/results?search_query=" + Uri.encode(url)
            }
            // Only a URL that starts with http:// or https:// is used as it is.
            if (!URLUtil.isNetworkUrl(url)) {
                url = "http://$url"
            }

            // The URL is added to history before it is published, so the history already holds it
            // when the TOP state is next shown.
            UtilsKotlin.addUrlToHistory(url)
            ObservableManager.newInstance().notify(EventName.WEB_ICON_TAP, url)
            currentStatus = IconFragmentState.NORMAL
            false
        }

        editText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            // Each change filters the recent URLs by the whole current text, not just the changed
            // characters.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val text = editText.text.toString()
                urlHistoryLayout.updateRecentUrls(text)
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    fun changeCheckTextShow() {
        // Counts flagged items across all of webIconSites, hot entries included.
        val checkedList = webIconSites.filter { it.isShowDelete }
        deleteCheckBox.text = getString(R.string.selected, checkedList.size.toString())
    }

    private fun initIcons() {
        deleteCheckBox = currentView.findViewById(R.id.select_all_box)
        // Every item's flag is set to the box's state, so unchecking also clears items that were
        // picked one by one.
        deleteCheckBox.setOnCheckedChangeListener { compoundButton, status ->
            for(webIcon in webIconSites) {
                webIcon.setShowDelete(status)
            }
            val webIconAdapter = allSiteGrid.adapter as WebIconAdapter
            webIconAdapter.notifyDataSetChanged()
            changeCheckTextShow()
        }



        deleteButtonInBar = currentView.findViewById(R.id.icon_delete_in_bar)
        deleteStatusButton = currentView.findViewById(R.id.icon_delete_in_normal)

        // The adapter's deleteItems does the removal. updateSiteIcons then rebuilds webIconSites
        // and both adapters from the Utils lists.
        deleteButtonInBar.setOnClickListener {
            val webIconAdapter = allSiteGrid.adapter as WebIconAdapter
            webIconAdapter.deleteItems()
            changeCheckTextShow()
            updateSiteIcons()
        }
        deleteStatusButton.setOnClickListener {
            deleteStatus = true;
        }


        hotSiteGrid = currentView.findViewById(R.id.iconsview)
        allSiteGrid = currentView.findViewById(R.id.all_icon_views)
        hotSiteGrid.onItemClickListener = webIconClickListener
        allSiteGrid.onItemClickListener = webIconClickListener
        allSiteGrid.onItemLongClickListener = webIconLongTapListener
        // Runs before updateSiteIcons, which reads and extends Utils.iconListList and
        // Utils.hotListList.
        Utils.readIconFromLocal()
        updateSiteIcons()
    }

    /**
     * On the first run (the defaultSites flag is unset), every configured entry is appended to the
     * Utils lists, the flag is set and the lists are saved. On later runs, any stored entry whose
     * URL or name equals a configured one takes that entry's icon path, so saved sites pick up
     * current icons. webIconSites is then refilled, hot entries first.
     */
    private fun updateSiteIcons() {
        // Cleared because this list is shared with the full-grid adapter; it is refilled below
        // before new adapters are built.
        webIconSites.clear()

        val iconListList = mutableListOf<WebIconInfo>()

        val allHot = Configuration.getInstance().otherHotIcons
        val hotSite = Configuration.getInstance().hotIcons


        allHot.stream().forEach{
            iconListList.add(it)
        }
        //状态判断   默认站点  和新增站点处理
        val sp = Utils.getSharedPreferences(Constans.SETTING_KEY)
        // True once the default sites have been seeded; it selects between seeding and icon
        // refresh below.
        val ds = sp.getBoolean("defaultSites",false)
        if("meget"=="xxxsave"){
            var xa = sp.getBoolean("xxxsave-add",false);
            if(ds&&!xa){
                for( i in 0..6){
                    val icon=  allHot.get(i)
                    Utils.iconListList.add(i,icon)
                }
                Utils.hotListList.removeAt(3)
                val icon=  hotSite.get(3)
                Utils.hotListList.add(icon)
                Utils.saveIconToLocal()

            }
        }

        sp.edit().putBoolean("xxxsave-add",true).commit()

        if (!ds){
            //代表第一次加载初始化

            iconListList.forEach{
                Utils.iconListList.add(it)
            }
            hotSite.indices.forEach{
                Utils.hotListList.add(hotSite.get(it))
            }
            // commit writes synchronously, so the flag is stored before the lists are saved.
            sp.edit().putBoolean("defaultSites",true).commit()
            Utils.saveIconToLocal()


        }else{
            //按地址和名字更新图标

            iconListList.forEach{eachAll->
                Utils.iconListList.forEach{eachMy->


                    if(eachAll.getUrl() == eachMy.getUrl()){
                        // The URL check and the name check are independent, so either match is
                        // enough. If several configured icons match one stored entry, the last one
                        // in otherHotIcons wins.
                        eachMy.setIcon(eachAll.getIcon())
                    }

                    if(eachAll.getName() == eachMy.getName()){
                        eachMy.setIcon(eachAll.getIcon())
                    }


                }

                //热点
                Utils.hotListList.forEach{eachHot->


                    if(eachAll.getUrl() == eachHot.getUrl()){
                        eachHot.setIcon(eachAll.getIcon())
                    }

                    if(eachAll.getName() == eachHot.getName()){
                        eachHot.setIcon(eachAll.getIcon())
                    }
                }
            }
        }

            // Hot entries go first so they fill the front of the normal grid. For example, with 4
            // hot entries the normal grid shows those 4 plus the first 3 other sites.
            Utils.hotListList.forEach{
                    e-> webIconSites.add(e)

            }
        Utils.iconListList.forEach{
            webIconSites.add(it)
        }


        println("strange.")

        // runOnUiThread runs the block at once on the UI thread and posts it otherwise. With no
        // activity the block is skipped and the grids keep their old adapters.
        activity?.runOnUiThread {

            webIconSites.forEach{it ->
                val icon: String = it.getIcon()
                // Items with an empty icon path keep their current bitmap. A non-empty path
                // missing from assets makes open throw.
                if (icon.isNotEmpty()) {
                    val inputStream = Tools.activity.getAssets().open(it.getIcon());
                    it.bitmap = Utils.getRoundedCornerBitmap(BitmapFactory.decodeStream(inputStream))
                    inputStream.close()
                }
            }

            // The copy keeps the view-more tile out of webIconSites. For example, with 10 sites
            // the normal grid gets the first 7 plus view-more (8 cells); with 3 sites it gets all
            // 3 plus view-more.
            val hotIcons = ArrayList(webIconSites.subList(0, if (webIconSites.size > 7) 7 else webIconSites.size))
            // The tile is added only when at least one site exists. Its TYPE_VIEW_MORE type is
            // what the click listener checks to open the full list.
            if (webIconSites.size != 0) {
                val viewMore = WebIconInfo("", getString(R.string.view_more), "webicon/view_more.png", 0)
                viewMore.setType(WebIconInfo.TYPE_VIEW_MORE)
                val inputStream = Tools.activity.getAssets().open(viewMore.getIcon());
                viewMore.bitmap = Utils.getRoundedCornerBitmap(BitmapFactory.decodeStream(inputStream))
                inputStream.close()
                hotIcons.add(viewMore)
            }

            hotSiteGrid.adapter = WebIconAdapter(context, hotIcons, WebIconInfo.TYPE_HOT)
            // The full grid is given webIconSites itself, not a copy, so flag changes made through
            // it are seen by the count and the select-all handler.
            allSiteGrid.adapter = WebIconAdapter(context, webIconSites, WebIconInfo.TYPE_HOT)
        }
    }

    /**
     * 网页图标点击
     */
    private val webIconClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            val webIconInfo: WebIconInfo = parent.adapter.getItem(position) as WebIconInfo
            // Both grids share this listener and the same item objects, so a tap in delete mode
            // toggles the flag seen by the count whichever grid was tapped.
            val adapter: WebIconAdapter = parent.adapter as WebIconAdapter
            if (deleteStatus) {
                webIconInfo.setShowDelete(!webIconInfo.isShowDelete)
                changeCheckTextShow()
                adapter.notifyDataSetChanged()
            } else {
                if (webIconInfo.getType() == WebIconInfo.TYPE_VIEW_MORE) {
                    // 点击查看全部
                    currentStatus = IconFragmentState.ICONALL
                } else {
                    val url = webIconInfo.getUrl()
                    // A scheme is added unless the URL starts with http:// or https://.
                    val finalUrl = if (!URLUtil.isNetworkUrl(url)) "http://$url" else url

                    ObservableManager.newInstance().notify(EventName.WEB_ICON_TAP, finalUrl)
                }
            }
        }

    /**
     * 长按事件，触发可删除
     */
    private val webIconLongTapListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
        Utils.vibrator(100)
        // Only the full grid has this listener. It flips delete mode either way, and returning
        // true consumes the press so no click follows.
        deleteStatus = !deleteStatus
        true
    }

    /**
     * Returns true when it consumed the back press: it first leaves delete mode, then returns to
     * NORMAL. False lets the caller handle back itself.
     */
    fun backPressed(): Boolean {
        // 在删除状态时，后退按钮取消删除状态
        if (deleteStatus) {
            deleteStatus = false
            return true
        }
        if (currentStatus != IconFragmentState.NORMAL) {
            currentStatus = IconFragmentState.NORMAL
            return true
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the listener; any other host makes attach fail with a
        // RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnListFragmentInteractionListener"
            )
        }
    }

    fun keyboardShow(show: Boolean) {
    }

    /**
     * Implemented by the host activity to receive the menu taps wired in initListener.
     */
    interface OnListFragmentInteractionListener {
        fun onIconsFragmentMenuTap(type: MenuType)
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(param1: String, param2: String): NewIconsFragment {
            val fragment =
                NewIconsFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
