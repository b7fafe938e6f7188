/*
 * Shows downloaded files in three tabs (video, music and playlists) in one RecyclerView, and
 * builds a new VideoRecyclerViewAdapter whenever the tab, sort or search text changes.
 * onCreateView loads the file and playlist lists through Utils, creates the tabs, applies the sort
 * saved in shared preferences and registers observers with ObservableManager; onDestroyView
 * removes those same observer instances. The top bar drives a delete mode: the selectView flag is
 * pushed into the current adapter, and the select-all checkbox and selected-count title follow the
 * adapter's selection. Tab badges mark items flagged isnew; viewing a tab clears its flags, saves
 * both lists and tells the activity whether any badge is still shown.
 */
package com.zenravex.unitube.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.lxj.xpopup.XPopup
import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.holder.DownloadItemHolder
import com.zenravex.unitube.adapter.holder.PlaylistItemHolder
import com.zenravex.unitube.data.DataModel
import com.zenravex.unitube.data.DownloadItem
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback
import com.zenravex.unitube.layout.FileTopBarLayout
import com.zenravex.unitube.layout.FileTopBarLayout.ButtonData
import com.zenravex.unitube.layout.FileTopBarLayout.ButtonType
import com.zenravex.unitube.layout.FileTopBarLayout.FileTopBarLayoutListener
import com.zenravex.unitube.layout.FileTopBarLayout.TopBarStatus
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.FragmentType
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.Utils.fileListList
import com.zenravex.unitube.tools.Utils.getSearchByName
import com.zenravex.unitube.tools.Utils.playlistItemList

import org.json.JSONObject

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener]
 * interface.
 */
class FilesFragment : Fragment(), Function<Any?, Any?> {
    private var mParam1: String? = null
    private var mParam2: String? = null
    private var mListener: OnListFragmentInteractionListener? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var selectCheckBox: CheckBox
    private lateinit var recyclerView: RecyclerView
    private lateinit var selectAllLayout: LinearLayout
    private lateinit var fileTopBarLayout: FileTopBarLayout
    private lateinit var fileEmptyStatus: LinearLayout
    private var selectView = false
    private var sortValue = 0
    /**
     * Tap counters for the five sort menu entries, indexed in menu order; their parity picks the
     * direction passed to sortListByType. They start at zero for each fragment instance and are
     * not saved.
     */
    var sortArray = intArrayOf(0, 0, 0, 0, 0)
    /**
     * pageChange and sendToActivity are kept as fields so onDestroyView can remove the exact
     * instances that were registered.
     */
    private lateinit var pageChange: Function<Any?, Any?>
    private lateinit var sendToActivity: Function<Any?, Any?>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments bundle is filled by newInstance.
        if (arguments != null) {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_files, container, false)
        selectCheckBox = view.findViewById(R.id.select_checkbox)
        fileEmptyStatus = view.findViewById(R.id.file_status)
        // Applies the checkbox's new state to every row of whatever adapter is current, including
        // a search-result adapter.
        selectCheckBox.setOnClickListener {
            val check = selectCheckBox.isChecked
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            adapter!!.selectAllItemView(check)
        }
        selectAllLayout = view.findViewById(R.id.select_all_layout)
        fileTopBarLayout = view.findViewById(R.id.file_top_bar_layout)
        fileTopBarLayout.setListener(object : FileTopBarLayoutListener {
            // Leaving DELETE status turns selection mode off; in DELETE the tabs become INVISIBLE,
            // which keeps their space, and the select-all bar is shown in their place.
            override fun statusChange(status: TopBarStatus) {
                showSelectText()
                if (status != TopBarStatus.DELETE) {
                    selectView = false
                    val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                    adapter!!.showSelectView(selectView)
                }
                tabLayout.visibility = if (status != TopBarStatus.DELETE) View.VISIBLE else View.INVISIBLE
                selectAllLayout.visibility = if (status != TopBarStatus.DELETE) View.GONE else View.VISIBLE
            }

            override fun buttonTap(buttonData: ButtonData) {
                when (buttonData.type) {
                    ButtonType.SORT -> showSortPopMenu(buttonData.button)
                    ButtonType.HOME -> ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP)
                    // searchFunction("") makes the tabs visible again and reapplies the saved
                    // sort, which replaces any search-result adapter.
                    ButtonType.BACK_IN_STATUS -> {
                        selectView = false
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        adapter!!.showSelectView(selectView)
                        searchFunction("")
                    }
                    ButtonType.DELETE -> {
                        selectView = true
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        adapter!!.showSelectView(selectView)
                    }
                    // After the adapter removes the selected rows, the count title and the
                    // empty-state view are refreshed to match the smaller list.
                    ButtonType.DELETE_IN_STATUS -> {
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        adapter!!.deleteFileBySelect(false)
                        showSelectText()
                        checkDownloadButtonShow()
                    }
                    else -> {}
                }
            }

        })
        fileTopBarLayout.editTextInStatusBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // Runs on every edit; clearing the text restores the sorted tab list.
            override fun afterTextChanged(editable: Editable?) {
                searchFunction(editable.toString())
            }
        })
        tabLayout = view.findViewById(R.id.tab)
        // Tab order fixes the positions used elsewhere: 0 is video, 1 is music and 2 is playlists,
        // which changeTabText and checkTabBadgeShow read by index.
        val tabArray = arrayOf(VIDEO, MUSIC, PLAYLIST)
        for (i in tabArray.indices) {
            val name = tabArray[i]
            tabLayout.addTab(tabLayout.newTab())
            val tab = tabLayout.getTabAt(i)
            tab!!.text = name
        }
        tabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Rebuilds the list for the newly selected tab with the saved sort, clears that
                // tab's new-item flags and updates the empty-state view.
                useLastSort()
                checkTabBadgeShow()
                checkDownloadButtonShow()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Set the adapter
        recyclerView = view.findViewById(R.id.files_list)
        // Both lists must be loaded before any adapter is built and before useLastSort, which
        // reads them.
        Utils.readFileListFromLocal()
        Utils.readPlaylistFromLocal()
        val context = view.context
        recyclerView.layoutManager = LinearLayoutManager(context)
        // This adapter holds the whole file list only briefly, because useLastSort on the next
        // line replaces it with the sorted list for the selected tab, which is the first tab
        // added.
        recyclerView.adapter = VideoRecyclerViewAdapter(fileListList, videoViewAdapterCallback)
        useLastSort()
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_DATA, this)
        // data[0] is the ordinal of a FragmentType; only FILES refreshes the empty-state view.
        pageChange = Function { data ->
            val from = data[0] as Int
            if (from == FragmentType.FILES.ordinal) {
                checkDownloadButtonShow()
            }
            null
        }
        ObservableManager.newInstance().registerObserver(EventName.PAGE_CHANGE, pageChange)
        ObservableManager.newInstance().registerObserver(EventName.FILES_FRAGMENT, fragmentFunction)
        // Dispatches on a string tag in data[0]; for "download-finish" and "close-activity",
        // data[1] carries the item or the result code.
        sendToActivity = Function { data ->
            when (data[0] as String) {
                "downend" -> changeTabText()
                "delete" -> changeTabText()
                "download-finish" -> {
                    val downloadItem = data[1] as DownloadItem
                    // A newly finished item inherits the current selection mode, so it shows a
                    // checkbox while delete mode is on.
                    downloadItem.showCheckBox = selectView
                    checkTabBadgeShow()
                    checkSelectView()
                }
                "close-activity" -> {
                    val resultCode = data[1] as Int
                    // Only these two result codes trigger a re-sort; any other code leaves the
                    // list as it is.
                    if (resultCode == 10001 || resultCode == 10002) {
                        useLastSort()
                    }
                }
            }
            null
        }
        ObservableManager.newInstance().registerObserver(EventName.SEND_TO_ACTIVITY, sendToActivity)
        checkTabBadgeShow()
        checkDownloadButtonShow()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observers hold this view; onCreateView registers them again with the new one.
        for (observer in arrayOf(this, pageChange, fragmentFunction, sendToActivity))
            ObservableManager.newInstance().removeObserver(observer)
    }

    /**
     * Shows the empty-state view when the current adapter has no rows and hides it otherwise; it
     * works on search results as well as on tab lists.
     */
    private fun checkDownloadButtonShow() {
        val adapter = recyclerView.adapter
        val dataCount = adapter!!.itemCount
        fileEmptyStatus.visibility = if (dataCount > 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Ticks the select-all box when every row is selected; with an empty list 0 >= 0 holds, so the
     * box shows as checked.
     */
    private fun showSelectText() {
        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
        fileTopBarLayout.titleInStatusBar.text = getString(R.string.selected, adapter!!.selectCount.toString())
        selectCheckBox.isChecked = adapter.selectCount >= adapter.itemCount
    }

    /**
     * Falls back to Date Added with value 1 when nothing is saved, then refreshes the tab counts.
     */
    private fun useLastSort() {
        val sp = Utils.getSharedPreferences(Constans.SETTING_KEY)
        val lastSortName = sp.getString(LAST_SORT_NAME, SORT_DATA_ADD)
        val lastSortValue = sp.getInt(LAST_SORT_VALUE, 1)
        sortListByType(lastSortName, lastSortValue)
        changeTabText()
    }

    private fun showSortPopMenu(AnchorView: View) {
        val popupMenuList = arrayOf(getString(R.string.data_add),
                getString(R.string.duration), getString(R.string.menu_title), getString(R.string.menu_type), getString(R.string.menu_size))
        XPopup.Builder(context)
                .hasShadowBg(false)
                .atView(AnchorView)
                .asAttachList(
                        popupMenuList, null,
                        { position, text ->
                            val editor = Utils.getSharedPreferences(Constans.SETTING_KEY).edit()
                            // The popup position indexes both this array and keyArray, so the
                            // three arrays must keep the menu's order.
                            val id = intArrayOf(R.id.data_add, R.id.duration, R.id.menu_title, R.id.menu_type, R.id.menu_size)[position]
                            val keyArray = arrayOf(SORT_DATA_ADD, SORT_DURATION, SORT_TITLE, SORT_TYPE, SORT_SIZE)
                            ++sortArray[position]
                            var sort = 0
                            // Odd counts give 1 and even counts give 0, so the first tap on
                            // Duration gives sortArray[1] = 1 and sort 1, and a second tap gives 2
                            // and sort 0.
                            sort = if (sortArray[position] % 2 != 0) 1 else 0
                            sortListByType(keyArray[position], sort)
                            editor.putString(LAST_SORT_NAME, keyArray[position])
                            editor.putInt(LAST_SORT_VALUE, sort)
                            // commit writes synchronously, so the choice is stored before
                            // useLastSort can next read it.
                            editor.commit()
                        },
                        0, 0, Gravity.LEFT

                ).show()
    }

    /**
     * Counts come from filtering fileListList by tab name through getSortListByType; the Size key
     * and value 0 only order the copy, whose size is all that is used.
     */
    private fun changeTabText() {
        val tabArray = arrayOf(VIDEO, MUSIC)
        for (i in tabArray.indices) {
            val name = tabArray[i]
            val sortData = Utils.getSortListByType(fileListList, name, SORT_SIZE, 0)
            var tab = tabLayout.getTabAt(i)
            tab!!.text = name + String.format("(%d)", sortData?.size)
        }
        val playlistData = playlistItemList
        val pposition = tabLayout.selectedTabPosition
        val psortTab = tabLayout.getTabAt(pposition)
        val psortName = psortTab!!.text.toString()
        // The tab text already has a count appended, such as "PLAYLIST(3)", so the check uses
        // contains rather than equality.
        if (psortName.contains(PLAYLIST)) {
            recyclerView.post { recyclerView.adapter!!.notifyItemRangeChanged(0, recyclerView.adapter!!.itemCount, PlaylistItemHolder.NOTIFY_FILE_LIST) }
        }
        var tab = tabLayout.getTabAt(2)
        // The playlist label is written last and taken from playlistItemList's size rather than a
        // filtered copy.
        tab!!.text = PLAYLIST + String.format("(%d)", playlistData.size)
    }

    /**
     * Handles two tags: "reddot" updates one row in place, and "download-finish" also re-sorts so
     * the new item appears in its sorted place.
     */
    private val fragmentFunction: Function<*, *> = object : Function<Any?, Any?> {
        override fun function(vararg data: Any?): Any? {
            val from = data[0] as String
            if (from == "reddot") {
                val item = data[1] as DownloadItem
                val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                val index = adapter!!.getItemPosition(item)
                // A negative index means the item is not in the current adapter, for example
                // because another tab is shown, so only the badges are refreshed.
                if (index >= 0) {
                    adapter.setItemByPostion(index, item)
                    // The NOTIFY_RED_DOT payload asks for a partial rebind of that row instead of
                    // a full one.
                    adapter.notifyItemChanged(index, DownloadItemHolder.NOTIFY_RED_DOT)
                }
                checkTabBadgeShow()
                checkDownloadButtonShow()
            } else if (from == "download-finish") {
                val downloadItem = data[1] as DownloadItem
                downloadItem.showCheckBox = selectView
                checkTabBadgeShow()
                useLastSort()
                checkDownloadButtonShow()
                checkSelectView()
            }
            return null
        }
    }

    /**
     * A non-empty keyword searches both the file list and every playlist and shows the merged
     * results in one adapter with the tabs hidden. An empty keyword restores the tabs and the
     * saved sort.
     */
    private fun searchFunction(keyword: String) {
        if (keyword != "") {
            val result = getSearchByName(fileListList, keyword)
            val playlistList = getSearchByName(playlistItemList, keyword)
            // Adds the playlist matches after the file matches in the result list.
            result.addAll(playlistList)
            tabLayout.visibility = View.GONE
            recyclerView.adapter = VideoRecyclerViewAdapter(result, videoViewAdapterCallback)
        } else {
            tabLayout.visibility = View.VISIBLE
            useLastSort()
        }
        checkDownloadButtonShow()
    }

    /**
     * Shared by every adapter this fragment creates, so tap and selection events reach the
     * fragment whichever list is shown.
     */
    private val videoViewAdapterCallback: VideoViewAdapterCallback = object : VideoViewAdapterCallback {
        override fun onListItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            // Taps only toggle selection in delete mode, so they are not forwarded to the
            // activity.
            if (fileTopBarLayout.currentStatus == TopBarStatus.DELETE) return
            mListener!!.OnFilesFragmentInteractionListener(item)
        }

        override fun onListLongItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            // A long press enters delete mode directly, without the top bar's DELETE button.
            fileTopBarLayout.currentStatus = TopBarStatus.DELETE
            Utils.vibrator(100)
            selectView = true
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            adapter!!.showSelectView(selectView)
        }

        override fun checkBoxChangeSelected(isselected: Boolean) {
            showSelectText()
        }

        override fun deleteFileByMenu(item: DataModel?) {
            checkDownloadButtonShow()
        }
    }

    /**
     * Pushes the current selection mode into the adapter; it is used after a download finishes.
     */
    private fun checkSelectView() {
        if (recyclerView.adapter != null) {
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            adapter!!.showSelectView(selectView)
        }
    }

    /**
     * First clears the isnew flags of the selected tab's items, then recomputes all three badges
     * from the flags that remain. It then sends "finish-red-dot" with whether any badge is visible
     * and saves both lists so the cleared flags persist. For example, viewing Music with two new
     * music items and one new video gives tab 1 no badge, tab 0 a badge, and true sent to the
     * activity.
     */
    private fun checkTabBadgeShow() {
        val videoList = Utils.getSortListByType(fileListList, VIDEO, SORT_SIZE, 0)
        val audioList = Utils.getSortListByType(fileListList, MUSIC, SORT_SIZE, 0)
        val playlistData = playlistItemList
        var isRedDot = false
        var tab = tabLayout.getTabAt(tabLayout.selectedTabPosition)
        tab!!.orCreateBadge.isVisible = false
        // At position 2 this picks audioList, but the guard below clears it only for positions 0
        // and 1.
        val list = if (tabLayout.selectedTabPosition == 0) videoList else audioList
        if (tabLayout.selectedTabPosition <= 1) {
            for (item in list) {
                item!!.isnew = false
            }
        }
        // Playlist items are nested, so every file in every playlist is cleared.
        if (tabLayout.selectedTabPosition == 2) {
            for (item in playlistData) {
                for (fileitem in item.list) {
                    fileitem!!.isnew = false
                }
            }
        }
        for (item in videoList) {
            if (item!!.isnew!!) {
                isRedDot = true
                break
            }
        }
        tab = tabLayout.getTabAt(0)
        tab!!.orCreateBadge.isVisible = isRedDot
        isRedDot = false
        for (item in audioList) {
            if (item!!.isnew!!) {
                isRedDot = true
                break
            }
        }
        tab = tabLayout.getTabAt(1)
        tab!!.orCreateBadge.isVisible = isRedDot
        isRedDot = false
        // Stops at the first new file in any playlist.
        for (i in playlistData.indices) {
            for (item in playlistData[i].list) {
                if (item!!.isnew!!) {
                    isRedDot = true
                    break
                }
            }
            if (isRedDot) {
                break
            }
        }
        tab = tabLayout.getTabAt(2)
        tab!!.orCreateBadge.isVisible = isRedDot
        var showTips = false
        val countTab = tabLayout.tabCount
        for (i in 0 until countTab) {
            tab = tabLayout.getTabAt(i)
            if (tab!!.orCreateBadge.isVisible) {
                showTips = true
                break
            }
        }
        ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "finish-red-dot", showTips)
        Utils.saveFileListToLocal()
        Utils.savePlaylistToLocal()
    }

    /**
     * Finds the selected tab by checking whether its text contains a tab name, since the text
     * carries a count suffix. Video and music lists are filtered and sorted by type and sort; the
     * playlist tab ignores both arguments.
     */
    private fun sortListByType(type: String?, sort: Int) {
        val position = tabLayout.selectedTabPosition
        val tab = tabLayout.getTabAt(position)
        val stabName = tab!!.text.toString()
        var name = if (stabName.contains(VIDEO)) VIDEO else if (stabName.contains(MUSIC)) MUSIC else PLAYLIST
        if (name == VIDEO || name == MUSIC) {
            val sortData = Utils.getSortListByType(fileListList, name, type, sort)
            recyclerView.adapter = VideoRecyclerViewAdapter(sortData, videoViewAdapterCallback)
        } else if (name == PLAYLIST) {
            val playlistData = playlistItemList
            recyclerView.adapter = VideoRecyclerViewAdapter(playlistData, videoViewAdapterCallback)
            // Posted so it runs after the newly set adapter has been handed to the view. It then
            // rebinds every row with NOTIFY_FILE_LIST.
            recyclerView.post { recyclerView.adapter!!.notifyItemRangeChanged(0, recyclerView.adapter!!.itemCount, PlaylistItemHolder.NOTIFY_FILE_LIST) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener; any other host makes attachment throw.
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        fun OnFilesFragmentInteractionListener(item: Any?)
    }

    /**
     * Registered for DOWNLOAD_DATA; it expects a String, a JSONObject and a DownloadItem in that
     * order, and any other shape throws ClassCastException at the casts.
     */
    override fun function(vararg data: Any?): Any? {
        val state = data[0] as String
        val item = data[1] as JSONObject
        val file = data[2] as DownloadItem
        return ""
    }

    fun backPressed(): Boolean {
        // Hands the back press to the top bar and returns its result.
        return fileTopBarLayout.backPressed()
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
        val VIDEO = "VIDEO"
        val MUSIC = "MUSIC"
        val PLAYLIST = "PLAYLIST"
        val SORT_DATA_ADD = "Date Added"
        val SORT_DURATION = "Duration"
        val SORT_TITLE = "Title"
        val SORT_TYPE = "Type"
        val SORT_SIZE = "Size"
        val LAST_SORT_NAME = "last-sort-name"
        val LAST_SORT_VALUE = "last-sort-value"

        /**
         * Puts both values in the arguments bundle, which the platform keeps when it recreates the
         * fragment; onCreate reads them back.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): FilesFragment {
            val fragment = FilesFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
