/*
 * Shows the items of one playlist, either as finished files split into VIDEO and MUSIC tabs or as
 * pending downloads refreshed by a timer poll. onCreate reads the playlist id and status extras,
 * builds the views and registers observers. The status string, kept in type, then decides each
 * branch: opening files, starting or stopping downloads, and showing or hiding tabs. Sorting,
 * searching and deleting arrive through FileTopBarLayout. Each sort, and each search with an empty
 * key, puts a new adapter on recyclerView, so every handler reads the adapter back from
 * recyclerView rather than keeping its own.
 */
package com.zenravex.unitube.activitys

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.lxj.xpopup.XPopup
import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.holder.DownloadItemHolder
import com.zenravex.unitube.data.DataModel
import com.zenravex.unitube.data.DownloadItem
import com.zenravex.unitube.data.PlaylistItem
import com.zenravex.unitube.fragments.FilesFragment
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback
import com.zenravex.unitube.layout.FileTopBarLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.DataModelManager
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.TinyDownloadManager
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils
import java.io.File
import java.util.Timer
import java.util.TimerTask

class PlaylistActivity : AppCompatActivity() {
    /**
     * Created in onCreate and replaced by each download poll. It is cancelled in both onDestroy
     * and finish, and both use !!, so it must never be null after onCreate.
     */
    private var timer: Timer? = null
    /**
     * Number of download rows last shown. The poll compares each new size with it to tell when
     * items have left the list.
     */
    private var downloadNumber = 0
    private lateinit var playlistItem: PlaylistItem
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var selectCheckBox: CheckBox
    private lateinit var fileTopBarLayout: FileTopBarLayout
    private lateinit var selectAllLayout: LinearLayout
    private var type = ""
    /**
     * Set to 1 after an odd tap count on a sort entry and 0 after an even count, then passed to
     * Utils.getSortListByType together with sortType.
     */
    var sortValue = 0
    /**
     * One tap counter for each of the five sort menu entries, indexed by the popup position.
     */
    var sortArray = intArrayOf(0, 0, 0, 0, 0)
    private var sortType: String = Constans.SORT_PRAMS.TITLE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)
        val intent = intent
        // Both extras are read by key. status is later forced with !!, so a missing "status" extra
        // crashes onCreate.
        val playlistId = intent.getStringExtra("playlistid")
        val status = intent.getStringExtra("status")
        timer = Timer()
        // The playlist is looked up once here. Finished-mode lists come from its list, and
        // download-mode lists use its id to ask DataModelManager.
        playlistItem = Utils.getPlaylistById(playlistId)
        selectCheckBox = findViewById(R.id.select_checkbox)
        // Applies the checkbox's new checked state to every row of whichever adapter is current.
        selectCheckBox.setOnClickListener { v: View? ->
            val checked = selectCheckBox.isChecked
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            adapter!!.selectAllItemView(checked)
        }
        selectAllLayout = findViewById(R.id.select_all_layout)
        fileTopBarLayout = findViewById(R.id.file_top_bar_layout)
        fileTopBarLayout.changeBackIcon(R.drawable.baseline_arrow_back_24)
        fileTopBarLayout.changeTilte(playlistItem.title)
        recyclerView = findViewById(R.id.files_list)
        title = playlistItem.title
        // type must be set before initAcitivtyView, because that method reads it to choose tabs
        // and the initial list.
        type = status!!
        // initAcitivtyView assigns tabLayout. It has to run before addEvent installs listeners
        // that touch tabLayout.
        initAcitivtyView()
        addEvent()
    }

    private fun showSortPopMenu(anchorView: View) {
        val actions = listOf(
            getString(R.string.data_add),
            getString(R.string.duration),
            getString(R.string.menu_title),
            getString(R.string.menu_type),
            getString(R.string.menu_size)
        )
        // The five labels map by position onto sortTypes, so both lists must stay in the same
        // order.
        XPopup.Builder(this)
            .hasShadowBg(false)
            .atView(anchorView)
            .asAttachList(actions.toTypedArray<String?>(), null, { position, text ->
                val sortButtons = intArrayOf(
                    R.id.data_add,
                    R.id.duration,
                    R.id.menu_title,
                    R.id.menu_type,
                    R.id.menu_size
                )
                val sortTypes = arrayOf<String>(
                    FilesFragment.Companion.SORT_DATA_ADD,
                    FilesFragment.Companion.SORT_DURATION,
                    FilesFragment.Companion.SORT_TITLE,
                    FilesFragment.Companion.SORT_TYPE,
                    FilesFragment.Companion.SORT_SIZE
                )
                // Worked example: the first tap on duration makes sortArray[1] equal 1, which is
                // odd, so sortValue is 1. A second tap makes it 2, so sortValue is 0. Each entry
                // counts on its own, so switching entries continues from that entry's own count.
                this.sortArray[position]++
                val tapCount = this.sortArray[position]
                this.sortType = sortTypes[position]
                sortValue = if (tapCount % 2 != 0) 1 else 0
                // Rebuilds the list with the new sortType and sortValue for the current mode.
                sortListByType()
            }, 0, 0, Gravity.LEFT)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Observers registered in addEvent must be removed here, or events would keep reaching
        // this destroyed activity. The download poll stops with it.
        removeEvent()
        timer!!.cancel()
    }

    /**
     * Registers this activity's two observers, which removeEvent later unregisters, and wires the
     * top bar buttons and the search field.
     */
    private fun addEvent() {
        ObservableManager.newInstance().registerObserver(EventName.SEND_TO_ACTIVITY, activityFunction)
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_FRAGMENT, downloadFragmentFunction)
        fileTopBarLayout.setListener(object : FileTopBarLayout.FileTopBarLayoutListener {
            override fun buttonTap(buttonData: FileTopBarLayout.ButtonData) {
                when (buttonData.type) {
                    // Leaving select mode hides the checkboxes. searchFunction("") then restores
                    // the full sorted list and, in finished mode, shows the tabs again.
                    FileTopBarLayout.ButtonType.BACK_IN_STATUS -> {
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        adapter!!.showSelectView(false)
                        searchFunction("")
                    }

                    FileTopBarLayout.ButtonType.DELETE -> {
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        adapter!!.showSelectView(true)
                    }

                    FileTopBarLayout.ButtonType.HOME -> finish()
                    // Deletes the checked rows, then refreshes the "selected" count in the top
                    // bar.
                    FileTopBarLayout.ButtonType.DELETE_IN_STATUS -> {
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        adapter!!.deleteFileBySelect(false)
                        showSelectText()
                    }

                    FileTopBarLayout.ButtonType.SORT -> showSortPopMenu(
                        buttonData.button
                    )

                    else -> {}
                }
            }

            // Tabs are hidden in DELETE status and are never shown in download mode. The
            // select-all row is visible only in DELETE status.
            override fun statusChange(status: FileTopBarLayout.TopBarStatus) {
                showSelectText()
                if (status != FileTopBarLayout.TopBarStatus.DELETE) {
                    val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                    adapter!!.showSelectView(false)
                }
                tabLayout.visibility = if (status == FileTopBarLayout.TopBarStatus.DELETE) View.GONE else View.VISIBLE
                if (type == DOWNLOAD) {
                    tabLayout.visibility = View.GONE
                }
                selectAllLayout.visibility = if (status == FileTopBarLayout.TopBarStatus.DELETE) View.VISIBLE else View.GONE
            }
        })
        fileTopBarLayout.editTextInStatusBar.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Each edit reruns the search with the whole current text.
                override fun afterTextChanged(s: Editable?) {
                    searchFunction(s.toString())
                }
            }
        )
    }

    private fun removeEvent() {
        ObservableManager.newInstance().removeObserver(activityFunction)
        ObservableManager.newInstance().removeObserver(downloadFragmentFunction)
    }

    /**
     * A non-empty key filters by name. An empty key rebuilds the full sorted list. In finished
     * mode the search runs over the whole playlist list rather than one tab, so the tabs are
     * hidden while a key is present.
     */
    private fun searchFunction(key: String) {
        if (type == DOWNLOAD) {
            if (key != "") {
                val list = DataModelManager.getInstance().getDownloadItemByListId(playlistItem.id)
                val newDatas = Utils.getSearchByName(list, key)
                recyclerView.adapter = VideoRecyclerViewAdapter(newDatas, videoViewAdapterCallback)
            } else {
                sortListByType()
            }
        } else {
            if (key != "") {
                val newDatas = Utils.getSearchByName(playlistItem.list, key)
                tabLayout.visibility = View.GONE
                recyclerView.adapter = VideoRecyclerViewAdapter(newDatas, videoViewAdapterCallback)
            } else {
                tabLayout.visibility = View.VISIBLE
                sortListByType()
            }
        }
    }

    /**
     * Handles SEND_TO_ACTIVITY events. The first argument is cast to a String command: "page"
     * closes the activity and "delete" recounts the tab labels. Other commands are ignored, and a
     * non-String first argument throws.
     */
    var activityFunction: Function<*, *> = object : Function<Any?, Any?> {
        override fun function(vararg objects: Any?): Any? {
            when (objects[0] as String) {
                "page" -> finish()
                "delete" -> changeTabText()
            }
            return null
        }
    }
    /**
     * For "update-status" the second argument must be a DownloadItem. Its row position is found in
     * the current adapter and the redraw is posted to recyclerView so it runs on the main thread.
     */
    var downloadFragmentFunction: Function<*, *> = object : Function<Any?, Any?> {
        override fun function(vararg objects: Any?): Any? {
            when (objects[0] as String) {
                "update-status" -> {
                    val downloadItem = objects[1] as DownloadItem
                    val listAdapter = recyclerView.adapter as VideoRecyclerViewAdapter
                    val position = listAdapter.getItemPosition(downloadItem)
                    recyclerView.post { listAdapter.notifyItemChanged(position) }
                }

                else -> {}
            }
            return null
        }
    }
    private val videoViewAdapterCallback: VideoViewAdapterCallback = object : VideoViewAdapterCallback {
        override fun onListItemTap(model: DataModel, holder: RecyclerView.ViewHolder) {
            // Taps do nothing while an action mode is open.
            if (Utils.actionMode == null) {
                val item = model as DownloadItem
                if (type == DOWNLOAD) { //下载
                    val path = item.filepath
                    val file = File(path)
                    // In download mode, a non-empty path that does not contain "temp" ends the tap
                    // with no action.
                    if (path != "" && !path.contains("temp")) {
                        return
                    }
                    // A non-null disposable leads to stopDownload. Otherwise a download starts
                    // only when Tools.isCanDownload allows it, and if it does not, a toast is
                    // shown.
                    if (item.disposable != null) {
                        TinyDownloadManager.getInstance().stopDownload(item)
                    } else {
                        if (Tools.isCanDownload()) {
                            Snackbar.make(recyclerView, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show()
                            TinyDownloadManager.getInstance().startDownload(item.url, item, true)
                        } else {
                            Utils.showToast(getString(R.string.onlywifitip))
                        }
                    }
                    return
                }
                // In finished mode the file is shared through the FileProvider authority
                // packageName + ".fileprovider" with read permission for a video viewer. Any
                // exception, such as a path outside the provider's roots or no matching app, shows
                // a toast instead.
                val filepath = item.filepath
                val file = File(filepath)
                try {
                    val uri: Uri? = FileProvider.getUriForFile(
                        applicationContext,
                        getPackageName() + ".fileprovider", file
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setDataAndType(uri, "video/*")
                    startActivity(intent)
                } catch (e: Exception) {
                    Utils.showToast(getString(R.string.file_open_err))
                }
                // Cleared even when opening the file failed.
                item.isnew = false
            }
        }

        // A long press turns on the checkboxes, vibrates for 100 ms and switches the top bar to
        // DELETE status.
        override fun onListLongItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            adapter!!.showSelectView(true)
            Utils.vibrator(100)
            fileTopBarLayout.currentStatus = FileTopBarLayout.TopBarStatus.DELETE
        }

        override fun checkBoxChangeSelected(selected: Boolean) {
            showSelectText()
        }

        override fun deleteFileByMenu(item: DataModel) {
            showSelectText()
        }
    }

    /**
     * Utils.actionMode is shared state. It is finished and then nulled so that list taps work
     * again.
     */
    private fun hideActionMode() {
        if (Utils.actionMode != null) {
            Utils.actionMode!!.finish()
            Utils.actionMode = null
        }
    }

    /**
     * 长按菜单
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Inflates longtap_menu and recolors its items with colorMenu.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.longtap_menu, menu)
            Utils.changeMenuItemColor(menu, R.color.colorMenu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        // Delete removes the selected rows, closes the action mode and recounts the tabs.
        // Check-all flips the selection based on the state before the tap. For example, if
        // selectAll was true, all rows are cleared and the blank-box icon is shown.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            val id = item.itemId
            if (id == R.id.delete) {
                adapter!!.deleteFileBySelect(false)
                hideActionMode()
                changeTabText()
                return true
            }
            if (id == R.id.checkall) { //全选
                val select = adapter!!.selectAll
                adapter.selectAllItemView(!select)
                item.setIcon(getDrawable(if (select) R.drawable.ic_check_box_outline_blank_black_24dp else R.drawable.ic_check_box_black_24dp))
                Utils.changeMenuItemColor(mode.menu, R.color.colorMenu)
                return true
            }
            return false
        }

        // Hides the checkboxes. Clearing the selection is posted so that it runs after the current
        // layout pass.
        override fun onDestroyActionMode(mode: ActionMode) {
            Utils.actionMode = null
            val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
            adapter!!.showSelectView(false)
            recyclerView.post { adapter.selectAllItemView(false) }
        }
    }

    /**
     * Adds the VIDEO and MUSIC tabs, which are visible only in finished mode. In finished mode, a
     * playlist with no videos but some music selects the MUSIC tab. That fires onTabSelected,
     * which rebuilds the list for music.
     */
    private fun initAcitivtyView() {
        tabLayout = findViewById(R.id.tab)
        val tabText = arrayOf<String>(VIDEO, MUSIC)
        for (i in tabText.indices) {
            val text = tabText[i]
            tabLayout.addTab(tabLayout.newTab())
            val tab = tabLayout.getTabAt(i)
            tab!!.text = text
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabSelect()
                hideActionMode()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        tabLayout.visibility = if (type == FINISH) View.VISIBLE else View.GONE
        if (type == DOWNLOAD) {
            initDownloadView()
        } else {
            tabSelect()
            val videoList = Utils.getSortListByType(playlistItem.list, VIDEO, sortType, sortValue)
            val musicList = Utils.getSortListByType(playlistItem.list, MUSIC, sortType, sortValue)
            if (videoList.size == 0 && musicList.size > 0) {
                tabLayout.getTabAt(1)!!.select()
            }
        }
    }

    /**
     * Reapplies the current sortType and sortValue by rebuilding the list for the current mode.
     */
    private fun sortListByType() {
        if (type == DOWNLOAD) {
            initDownloadView()
        } else {
            initFinishView()
        }
    }

    /**
     * Labels each tab with its item count. For example, three videos give "VIDEO(3)".
     * initFinishView checks the label with contains(MUSIC), so it still works after relabeling.
     */
    private fun changeTabText() {
        val tabText = arrayOf<String>(VIDEO, MUSIC)
        val list = playlistItem.list
        for (i in tabText.indices) {
            val text = tabText[i]
            val sortList = Utils.getSortListByType(list, text, sortType, sortValue)
            val tab = tabLayout.getTabAt(i)
            tab!!.text = text + String.format("(%d)", sortList.size)
        }
    }

    /**
     * Only finished mode rebuilds the list and counts, and no other status takes action here.
     */
    private fun tabSelect() {
        if (type == FINISH) {
            initFinishView()
            changeTabText()
        }
    }

    /**
     * The checkbox is checked when the selected count is at least the row count. An empty list
     * gives 0 >= 0, so it shows as checked.
     */
    private fun showSelectText() {
        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter
        fileTopBarLayout.changeTitleInStatusBar(getString(R.string.selected, adapter.getSelectCount().toString()))
        selectCheckBox.isChecked = adapter.getSelectCount() >= adapter.itemCount
    }

    /**
     * Chooses the MUSIC or VIDEO list from the selected tab's label text, not its index.
     */
    private fun initFinishView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val list = playlistItem.list
        val tabIndex = tabLayout.selectedTabPosition
        val tab = tabLayout.getTabAt(tabIndex)
        val text = tab!!.text.toString()
        var data = Utils.getSortListByType(list, VIDEO, sortType, sortValue)
        if (text.contains(MUSIC)) {
            data = Utils.getSortListByType(list, MUSIC, sortType, sortValue)
        }
        recyclerView.adapter = VideoRecyclerViewAdapter(data, videoViewAdapterCallback)
    }

    /**
     * Loads every download item of the playlist, sorted with the ALL filter, and starts a poll
     * only when there is at least one row.
     */
    private fun initDownloadView() {
        val downloadItems = DataModelManager.getInstance().getDownloadItemByListId(playlistItem.id)
        tabLayout.visibility = View.GONE
        recyclerView.layoutManager = LinearLayoutManager(this)
        val data = Utils.getSortListByType(downloadItems, ALL, sortType, sortValue)
        recyclerView.adapter = VideoRecyclerViewAdapter(data, videoViewAdapterCallback)
        downloadNumber = data.size
        if (downloadNumber > 0) {
            // The poll starts after 100 ms and repeats every 500 ms on the Timer thread. All view
            // work is posted back through recyclerView. A rebuilt view replaces the earlier poll.
            timer?.cancel()
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    val items = DataModelManager.getInstance().getDownloadItemByListId(
                        playlistItem.id
                    )
                    recyclerView.post(Runnable {
                        val adapter = recyclerView.adapter as VideoRecyclerViewAdapter?
                        if (items.size < downloadNumber) {
                            recyclerView.adapter = VideoRecyclerViewAdapter(items, videoViewAdapterCallback)
                            downloadNumber = items.size
                            if (downloadNumber == 0) {
                                timer!!.cancel()
                            }
                        }
                        // Rows whose isDownload is true get a partial redraw with the
                        // NOTIFY_ALL_STATUS payload instead of a full rebind.
                        for (i in items.indices) {
                            val item = items[i]
                            if (item.isDownload) {
                                adapter!!.notifyItemChanged(i, DownloadItemHolder.NOTIFY_ALL_STATUS)
                            }
                        }
                    })
                }
            }, 100, 500)
        }
    }

    /**
     * When the top bar handles back, for example by leaving select mode, super is skipped so the
     * activity is not closed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK ->                 // 返回键
                if (fileTopBarLayout.backPressed()) {
                    return false
                }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stops the poll as soon as the activity is finished, without waiting for onDestroy.
     */
    override fun finish() {
        super.finish()
        timer!!.cancel()
    }

    /**
     * FINISH and DOWNLOAD are compared with the "status" extra. VIDEO and MUSIC serve as both tab
     * labels and type filters for Utils, and ALL is used in download mode.
     */
    companion object {
        var FINISH: String = "finish"
        var DOWNLOAD: String = "download"
        const val VIDEO = "VIDEO"
        const val MUSIC = "MUSIC"
        const val ALL = "ALL"
    }
}
