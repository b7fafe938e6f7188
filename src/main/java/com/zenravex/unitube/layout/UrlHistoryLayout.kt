/*
 * Shows two URL lists, recently visited URLs and the current clipboard text, each in its own
 * RecyclerView inside a section that is hidden when it has nothing to show. init inflates the
 * layout, wires up both adapters and the delete-all icon, and loads the history once.
 * updateRecentUrls reloads the history from UtilsKotlin with an optional substring filter, and
 * checkClipboard fills the paste list. Taps and edit requests from either list go on to the
 * UrlHistoryLayoutListener, but only history taps are passed to UtilsKotlin.addUrlToHistory.
 */
package com.zenravex.unitube.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenravex.unitube.R
import com.zenravex.unitube.adapter.CopyUrlHistoryAdapter
import com.zenravex.unitube.adapter.UrlHistoryAdapter
import com.zenravex.unitube.adapter.UrlHistoryAdapterListener
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.UtilsKotlin

class UrlHistoryLayout : LinearLayout {
    private lateinit var recyclerView: RecyclerView
    private lateinit var pasteRecyclerView: RecyclerView
    private lateinit var recentLayout: LinearLayout
    private lateinit var pasteLayout: LinearLayout
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }
    interface UrlHistoryLayoutListener {
        fun textUrlTap(url: String)

        fun texturlEdit(url: String)
    }

    /**
     * Null until setOnUrlHistoryLayoutListener is called; the null-checked calls below drop taps
     * silently until then.
     */
    private var listener: UrlHistoryLayoutListener? = null

    private fun init(context: Context){
        val view = LayoutInflater.from(context)
            .inflate(R.layout.url_history_layout, this, true)

        recyclerView = view.findViewById(R.id.url_recyclerView)
        pasteRecyclerView = view.findViewById(R.id.copy_url_recyclerView)
        recentLayout = view.findViewById(R.id.recent_layout)
        pasteLayout = view.findViewById(R.id.paste_layout)
        //历史部删除
        val deleteIcon = view.findViewById<ImageView>(R.id.icon_delete)
        // Clears all stored history, then reloads the list without a filter so it matches what
        // storage now returns.
        deleteIcon.setOnClickListener {
            UtilsKotlin.deleteAllHistoryUrl()
            updateRecentUrls()
        }
        val urlAdapter = UrlHistoryAdapter(object : UrlHistoryAdapterListener {
            override fun textUrlTap(url: String) {
                println("textUrlTap：" + url)
                // A history tap is handed to addUrlToHistory before the listener sees it; the
                // clipboard list below skips this step.
                UtilsKotlin.addUrlToHistory(url)
                listener?.textUrlTap(url)
            }

            override fun editUrlTap(url: String) {
                println("editUrlTap：" + url)
                listener?.texturlEdit(url)
            }

            override fun deleteUrl(url: String, position: Int, view: View) {
                UtilsKotlin.deleteHistoryUrl(url)
                updateRecentUrls()
            }

            override fun textUrlLongTap(url: String, position: Int, view: View) {
            }
        })

        val copyUrlAdapter = CopyUrlHistoryAdapter(object : UrlHistoryAdapterListener {
            override fun textUrlTap(url: String) {
                println("copy textUrlTap：" + url)
                listener?.textUrlTap(url)
            }

            override fun editUrlTap(url: String) {
                println("copy editUrlTap：" + url)
                listener?.texturlEdit(url)
            }

            override fun deleteUrl(url: String, position: Int, view: View) {
                println("删除"+ url + ", " + position)
            }

            override fun textUrlLongTap(url: String, position: Int, view: View) {
            }
        })
        // Both lists take Tools.activity, not this view's own context, for their layout managers.
        recyclerView.layoutManager = LinearLayoutManager(Tools.activity)
        recyclerView.adapter = urlAdapter

        pasteRecyclerView.layoutManager = LinearLayoutManager(Tools.activity)
        pasteRecyclerView.adapter = copyUrlAdapter

        updateRecentUrls()

    }

    //检查粘贴板，并更新
    fun checkClipboard(){
        Utils.getClipboardContent(Tools.activity, object : Function<Any?, Any?> {
            override fun function(vararg data: Any?): Any? {
                // The first argument is cast to String. A non-empty value such as "abc" replaces
                // the paste list with that single item and shows the section. An empty value hides
                // the section but leaves the adapter's previous entry in place.
                val urlString = data[0] as String
                val has = urlString.length > 0
                if(has){
                    (pasteRecyclerView.adapter as CopyUrlHistoryAdapter).setData(listOf(urlString))
                }
                pasteLayout.visibility = if(has) View.VISIBLE else View.GONE
                return null
            }
        })

    }

    //刷新最近访问recyleView,筛选
    fun updateRecentUrls(search: String = "") {
        val items = UtilsKotlin.getHistoryUrls()
        val urls = ArrayList<String>()
        for(url in items){
            // indexOf returns -1 only when the substring is absent, so the default empty search
            // keeps every URL; with history [a.com, b.org] and search "org", only b.org is kept.
            val index = url.indexOf(search)
            if(index != -1){
                urls.add(url)
            }
        }
        (recyclerView.adapter as UrlHistoryAdapter).setData(urls)
        // Visibility follows the size of the unfiltered history, so in the example above the
        // section stays shown even when a search matches nothing.
        recentLayout.visibility = if(items.size > 0) View.VISIBLE else View.GONE
    }

    fun setOnUrlHistoryLayoutListener(layoutListener: UrlHistoryLayoutListener){
        this.listener = layoutListener
    }

}
