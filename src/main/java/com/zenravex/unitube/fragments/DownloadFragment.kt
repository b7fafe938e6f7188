/*
 * Shows the download list, built from DataModelManager, in a VideoRecyclerViewAdapter, and listens
 * on three event-bus channels from onCreate to onDestroy. DOWNLOAD_DATA messages are cast on the
 * sender's thread, moved to the main thread, and dispatched by type. The handlers update the
 * DownloadItem, save the download list, and refresh the item's row or its playlist's row with a
 * payload code. On finish the file is copied into storage and the item moves to the file list or
 * to its playlist. The top bar drives a delete mode with checkboxes. Handlers that touch rows
 * first check that the adapter has been built, since messages can arrive before onCreateView.
 */
package com.zenravex.unitube.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.holder.DownloadItemHolder
import com.zenravex.unitube.adapter.holder.PlaylistItemDownloadHolder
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
import com.zenravex.unitube.tools.DataModelManager
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.TinyDownloadManager
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils

import org.json.JSONObject

import java.io.File

/**
 * Pager page 2: the running downloads, single ones as type 1 rows and playlists as type 3 rows.
 * It also turns the download engine's messages into item, list and file changes, on the UI
 * thread. Activities containing this fragment MUST implement [OnListFragmentInteractionListener].
 */
class DownloadFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so taps while the fragment is detached go nowhere.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var fileTopBarLayout: FileTopBarLayout
    private lateinit var selectCheckBox: CheckBox
    private lateinit var selectAllLayout: LinearLayout
    private lateinit var emptyStatus: LinearLayout
    private lateinit var adapter: VideoRecyclerViewAdapter
    /**
     * This is the same list object the adapter was built on, so reloadRows refills it in place and
     * then notifies the adapter.
     */
    private val rows = ArrayList<DataModel>()
    /**
     * Records whether rows show checkboxes. reloadRows copies it onto fresh rows so a reload keeps
     * delete mode.
     */
    private var selectView = false
    /**
     * The main-looper handler that onUi uses to post blocks from other threads.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's life, so downloads finish while the page has no view.
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_DATA, dataFunction)
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_FRAGMENT, fragmentFunction)
        ObservableManager.newInstance().registerObserver(EventName.SEND_TO_ACTIVITY, activityFunction)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_download, container, false)
        fileTopBarLayout = view.findViewById(R.id.file_top_bar_layout)
        fileTopBarLayout.showInDownloadPage()
        fileTopBarLayout.changeTilte(getString(R.string.title_download))
        selectAllLayout = view.findViewById(R.id.select_all_layout)
        emptyStatus = view.findViewById(R.id.file_status)
        selectCheckBox = view.findViewById(R.id.select_checkbox)
        selectCheckBox.setOnClickListener { adapter.selectAllItemView(selectCheckBox.isChecked) }
        fileTopBarLayout.setListener(object : FileTopBarLayoutListener {
            // Leaving DELETE turns the checkboxes off. Entering DELETE only shows the select-all
            // bar; the checkboxes come from the DELETE button or a long tap.
            override fun statusChange(status: TopBarStatus) {
                showSelectText()
                if (status != TopBarStatus.DELETE) {
                    selectView = false
                    adapter.showSelectView(selectView)
                }
                selectAllLayout.visibility = if (status == TopBarStatus.DELETE) View.VISIBLE else View.GONE
            }

            override fun buttonTap(buttonData: ButtonData) {
                when (buttonData.type) {
                    ButtonType.HOME -> ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP)
                    ButtonType.BACK_IN_STATUS -> {
                        selectView = false
                        adapter.showSelectView(selectView)
                    }
                    ButtonType.DELETE -> {
                        selectView = true
                        adapter.showSelectView(selectView)
                    }
                    ButtonType.DELETE_IN_STATUS -> {
                        // Deleted downloads no longer count toward the free download limit.
                        adapter.deleteFileBySelect(true)
                        // After the selected rows are deleted, the selected count and the empty
                        // state are recomputed.
                        showSelectText()
                        checkEmptyShow()
                    }
                    else -> {}
                }
            }
        })
        recyclerView = view.findViewById(R.id.files_list)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        rows.clear()
        // The row list is rebuilt from the manager each time the view is created, then playlist
        // rows get their count payloads.
        rows.addAll(DataModelManager.getInstance().downlistForAdapter)
        adapter = VideoRecyclerViewAdapter(rows, videoViewAdapterCallback)
        recyclerView.adapter = adapter
        Utils.setVideoRecyclerViewAdapter(adapter, "downlist")
        refreshPlaylistRows()
        checkEmptyShow()
        return view
    }

    override fun onDestroy() {
        // Each function is removed from every event, matching the three registrations in onCreate.
        ObservableManager.newInstance().removeObserver(dataFunction)
        ObservableManager.newInstance().removeObserver(fragmentFunction)
        ObservableManager.newInstance().removeObserver(activityFunction)
        super.onDestroy()
    }

    /**
     * Engine and manager messages: (type, msg, item). They come on the sender's thread.
     */
    private val dataFunction = Function<Any?, Any?> { data ->
        val type = data[0] as String
        // These casts run on the sender's thread. A message of another shape throws there, before
        // anything is posted.
        val msg = data[1] as JSONObject
        val item = data[2] as DownloadItem
        // All item and adapter changes happen on the main thread.
        onUi { onDownloadData(type, msg, item) }
        null
    }

    private val fragmentFunction = Function<Any?, Any?> { data ->
        if (data[0] == "update-status") {
            val item = data[1] as DownloadItem
            onUi {
                // A status change (loading, pause) means no transfer is measured now.
                item.speedString = ""
                updateRow(item, DownloadItemHolder.NOTIFY_FILE_STATUS, PlaylistItemDownloadHolder.NOTIFY_DOWNLOADING)
                // activityFunction also hears this event but handles only "close-activity" and
                // "delete", so re-sending it does not loop.
                ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "update-status", item)
            }
        }
        null
    }

    private val activityFunction = Function<Any?, Any?> { data ->
        when (data[0] as String) {
            // Back from a playlist in download mode, where items may have been deleted.
            "close-activity" -> onUi { reloadRows() }
            "delete" -> onUi { checkEmptyShow() }
        }
        null
    }

    private fun onUi(block: () -> Unit) {
        // On the main thread the block runs at once. From other threads it is queued on the main
        // looper in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    private fun onDownloadData(type: String, msg: JSONObject, item: DownloadItem) {
        // A deleted item ignores every later message, including start.
        if (item.isDelete) return
        when (type) {
            TYPE_START -> onStart(msg, item)
            TYPE_INIT_LIB -> {
                // A missing key gives an empty status and 0 percent.
                item.fileStatus = msg.optString("filestatus")
                item.percent = msg.optInt("progress")
                updateRow(item, DownloadItemHolder.NOTIFY_FILE_STATUS, PlaylistItemDownloadHolder.NOTIFY_DOWNLOADING)
            }
            TYPE_PLAYLIST -> {
                // The page request is done: its videos go to the playlist dialog (web page).
                Utils.getBinder()?.stopDownload(item)
                // The slot is released as if the download had finished.
                TinyDownloadManager.getInstance().clearDownloadProcess(item)
            }
            // Lines that arrive after a pause or a finish are left out.
            TYPE_INFO -> if (item.isDownload) onInfo(msg, item)
            TYPE_PROGRESS -> if (item.isDownload) onProgress(msg, item)
            TYPE_FINISH -> if (item.isDownload) onFinish(msg, item)
            TYPE_ERROR -> if (item.isDownload) onError(msg, item)
        }
    }

    private fun onStart(msg: JSONObject, item: DownloadItem) {
        // A playlist page is not a download item; its videos come with a playlist message.
        if (msg.optBoolean("playlist")) return
        // url and json_file_path are overwritten even when absent, which sets them to empty
        // strings. media_type falls back to the current filetype.
        item.url = msg.optString("url")
        item.jsonFilePath = msg.optString("json_file_path")
        item.filetype = msg.optString("media_type", item.filetype)
        // The playlist id and name change only when the message carries playlistid.
        if (msg.has("playlistid")) {
            item.playlistId = msg.optString("playlistid")
            item.playlistName = msg.optString("playlistname")
        }
        if (msg.has("title")) item.title = msg.optString("title")
        // Saved with its request file, so it can resume after a restart.
        Utils.saveDownListToLocal()
        // An item with no row yet, such as a new single item or the first item of a new playlist,
        // reloads the whole list; otherwise its row gets a payload. Before the adapter exists,
        // rowOf gives -1 and reloadRows returns at once.
        if (rowOf(item) == -1) {
            reloadRows()
        } else {
            updateRow(item, DownloadItemHolder.NOTIFY_ALL_STATUS, PlaylistItemDownloadHolder.NOTIFY_DOWNLOAD_START)
        }
        ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "downstart", item)
    }

    private fun onInfo(msg: JSONObject, item: DownloadItem) {
        readMediaInfo(msg, item)
        Utils.saveDownListToLocal()
        updateRow(item, DownloadItemHolder.NOTIFY_ALL_STATUS, PlaylistItemDownloadHolder.NOTIFY_DOWNLOADING)
    }

    private fun onProgress(msg: JSONObject, item: DownloadItem) {
        // The percent is truncated, so 42.9 becomes 42. The size is kept only when positive, so a
        // missing filesize keeps the old value.
        item.percent = msg.optDouble("percent", 0.0).toInt()
        item.speedString = msg.optString("speed")
        val size = msg.optLong("filesize")
        if (size > 0) item.size = size.toString()
        // The status reads as the percent, "% ", then the speed text.
        item.fileStatus = item.percent.toString() + "% " + item.speedString
        // The row and the notification follow at most twice a second.
        val now = System.currentTimeMillis()
        // Fields are updated first, so a skipped message still leaves the latest values for the
        // next shown update. For example, with the last update at t=1000: a message at 1300 at 60%
        // is skipped, but one at 1300 at 100% is shown.
        if (now - item.updateProgressTime < 500 && item.percent < 100) return
        item.updateProgressTime = now
        updateRow(item, DownloadItemHolder.NOTIFY_FILE_STATUS, PlaylistItemDownloadHolder.NOTIFY_DOWNLOADING)
        Utils.getBinder()?.updateProgress(item)
    }

    /**
     * The file leaves the temp folder for the storage folder (a playlist's item for the
     * playlist's folder) and the item leaves the download list for the files or the playlist.
     */
    private fun onFinish(msg: JSONObject, item: DownloadItem) {
        readMediaInfo(msg, item)
        // A missing filepath gives File(""), which is not a file, so the error path runs.
        val source = File(msg.optString("filepath"))
        val playlist = if (item.isInPlayList) Utils.getPlaylistById(item.playlistId) else null
        val listPath: String? = playlist?.filePath
        // The folder is the playlist's stored one if there is one. Otherwise a playlist item goes
        // to "playlist/" plus its name under the download location, and a single item uses an
        // empty subpath.
        val dir = if (listPath != null) File(listPath)
                  else Utils.getDownloadLocation(if (playlist != null) "playlist/" + item.playlistName else "")
        // The result of mkdirs is not checked; the isDirectory test below covers both a failure
        // and an existing folder.
        dir.mkdirs()
        if (!source.isFile || !dir.isDirectory) {
            onError(JSONObject().put("error", "cannot store $source in $dir"), item)
            return
        }
        // A name in use gets a number, e.g. "v(1).mp4".
        val target = Utils.checkFilePathAvailable(File(dir, source.name).absolutePath)
        if (!Utils.copyFile(source.absolutePath, target)) {
            onError(JSONObject().put("error", "cannot copy $source"), item)
            return
        }
        // Both tasks run on AsyncTask's serial executor, so the copy is done before this.
        val tempDir = source.parentFile
        // Only a parent folder whose path contains "temp" is deleted, so a source outside such a
        // folder is kept.
        if (tempDir != null && tempDir.absolutePath.contains("temp")) Utils.DeleteFileTask().execute(tempDir)

        // The position is taken before the item changes lists. For a playlist item it is the
        // playlist's row.
        val position = rowOf(item)
        item.filepath = target
        item.percent = 100
        item.speedString = ""
        item.fileStatus = Utils.getApplication().getString(R.string.complete)
        item.isnew = true
        Utils.removeFromDownloadList(item)
        // A playlist item joins the playlist's list, which its download row shares. A single item
        // joins the file list.
        if (playlist != null) playlist.list.add(item) else Utils.addToFileList(item)
        Utils.saveAllData()

        if (position >= 0) {
            val row = adapter.getItemByPosition(position)
            // A single item's row is removed. A playlist row is removed only when the manager has
            // no download items left for that playlist id; otherwise it gets the end payload.
            if (row is DownloadItem || DataModelManager.getInstance().getDownloadItemByListId(row.id).isEmpty()) {
                adapter.deleteItemByPosition(position)
            } else {
                adapter.notifyItemChanged(position, PlaylistItemDownloadHolder.NOTIFY_DOWNLOAD_END)
            }
            checkEmptyShow()
        }
        Utils.getBinder()?.updateProgress(item)
        ObservableManager.newInstance().notify(EventName.FILES_FRAGMENT, "download-finish", item)
        ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "download-finish", item)
        ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "finish-red-dot", true)
        ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "downend", item)
        // Frees the slot, so the next waiting item starts.
        TinyDownloadManager.getInstance().clearDownloadProcess(item)
    }

    private fun onError(msg: JSONObject, item: DownloadItem) {
        Utils.printMessage("Download error:", msg.optString("error"))
        // An item not in Utils.downloadList is a playlist page request: the loading indicator
        // hides and a toast shows. A queued item stays in the list marked as failed.
        if (Utils.downloadList.indexOf(item) == -1) {
            // A playlist page that could not be read.
            Utils.getBinder()?.stopDownload(item)
            Tools.hideLoading()
            Utils.showToast(Utils.getApplication().getString(R.string.opps_error))
        } else {
            item.speedString = ""
            item.fileStatus = Utils.getApplication().getString(R.string.download_failed)
            Utils.saveDownListToLocal()
            updateRow(item, DownloadItemHolder.NOTIFY_FILE_STATUS, PlaylistItemDownloadHolder.NOTIFY_DOWNLOAD_STOP)
            Utils.getBinder()?.updateProgress(item)
            ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "update-status", item)
        }
        // The slot is released in both branches, so the next waiting item can start.
        TinyDownloadManager.getInstance().clearDownloadProcess(item)
    }

    private fun readMediaInfo(msg: JSONObject, item: DownloadItem) {
        // Each field is replaced only when its key is present and not JSON null, so a partial
        // message keeps earlier values.
        if (!msg.isNull("title")) item.title = msg.optString("title")
        if (!msg.isNull("ext")) item.ext = msg.optString("ext")
        if (!msg.isNull("filesize")) item.size = msg.optString("filesize")
        if (!msg.isNull("duration")) item.duration = msg.optString("duration")
        if (!msg.isNull("thumbnail")) item.thumbnail = msg.optString("thumbnail")
        if (!msg.isNull("filepath")) item.filepath = msg.optString("filepath")
    }

    /**
     * The row that shows an item: its playlist's row or its own; -1 when there is none.
     */
    private fun rowOf(item: DownloadItem): Int {
        // Returns -1 until onCreateView builds the adapter.
        if (!::adapter.isInitialized) return -1
        val playlist = if (item.isInPlayList) Utils.getPlaylistById(item.playlistId) else null
        // An unknown playlist id gives null, which falls back to looking up the item's own row.
        return adapter.getItemPosition(playlist ?: item)
    }

    private fun updateRow(item: DownloadItem, itemCode: Int, playlistCode: Int) {
        val position = rowOf(item)
        if (position < 0) return
        // The payload depends on what the row holds: a DownloadItem row gets itemCode and a
        // playlist row gets playlistCode.
        adapter.notifyItemChanged(position, if (adapter.getItemByPosition(position) is DownloadItem) itemCode else playlistCode)
    }

    private fun reloadRows() {
        if (!::adapter.isInitialized) return
        rows.clear()
        rows.addAll(DataModelManager.getInstance().downlistForAdapter)
        // Fresh rows take the current delete-mode setting.
        for (row in rows) row.showCheckBox = selectView
        adapter.notifyDataSetChanged()
        refreshPlaylistRows()
        checkEmptyShow()
    }

    // Playlist rows show their counts only through a payload.
    private fun refreshPlaylistRows() {
        // Posted to the RecyclerView's queue, so it runs after the current main-thread work,
        // including the notify just before it.
        recyclerView.post {
            for (i in 0 until adapter.itemCount) {
                if (adapter.getItemByPosition(i) !is DownloadItem) {
                    adapter.notifyItemChanged(i, PlaylistItemDownloadHolder.NOTIFY_DOWNLOAD_START)
                }
            }
        }
    }

    private fun checkEmptyShow() {
        if (!::adapter.isInitialized) return
        // The empty view shows exactly when the adapter has no rows.
        emptyStatus.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    private fun showSelectText() {
        fileTopBarLayout.changeTitleInStatusBar(getString(R.string.selected, adapter.selectCount.toString()))
        // The box is checked when every row is selected. With zero rows, 0 >= 0 also checks it.
        selectCheckBox.isChecked = adapter.selectCount >= adapter.itemCount
    }

    private val videoViewAdapterCallback: VideoViewAdapterCallback = object : VideoViewAdapterCallback {
        override fun onListItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            // In delete mode, taps only toggle selection.
            if (fileTopBarLayout.currentStatus == TopBarStatus.DELETE) return
            mListener?.onItemFragmentInteraction(item)
        }

        override fun onListLongItemTap(item: DataModel, holder: RecyclerView.ViewHolder) {
            // A long tap enters delete mode from any state and shows the checkboxes at once.
            fileTopBarLayout.currentStatus = TopBarStatus.DELETE
            Utils.vibrator(100)
            selectView = true
            adapter.showSelectView(selectView)
        }

        override fun checkBoxChangeSelected(isselected: Boolean) {
            showSelectText()
        }

        override fun deleteFileByMenu(item: DataModel?) {
            checkEmptyShow()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment fails at attach, not at the first tap, when the host lacks the listener.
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

    fun backPressed(): Boolean {
        return fileTopBarLayout.backPressed()
    }

    /**
     * A tap on a row: a download item pauses or resumes, a playlist opens in download mode.
     */
    interface OnListFragmentInteractionListener {
        fun onItemFragmentInteraction(item: DataModel)
    }

    companion object {
        private const val ARG_POSITION = "position"

        // The `type` of DOWNLOAD_DATA messages: the manager's, then the engine's lines.
        const val TYPE_START = "start"
        const val TYPE_INIT_LIB = "initLib"
        const val TYPE_INFO = "info"
        const val TYPE_PROGRESS = "progress"
        const val TYPE_FINISH = "finish"
        const val TYPE_ERROR = "error"
        const val TYPE_PLAYLIST = "playlist"

        @JvmStatic
        fun newInstance(position: Int): DownloadFragment {
            // The position goes into the arguments bundle under ARG_POSITION.
            val fragment = DownloadFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
