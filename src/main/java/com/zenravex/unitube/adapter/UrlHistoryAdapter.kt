/*
 * Lists URL history strings in a RecyclerView and routes row gestures to a
 * UrlHistoryAdapterListener. setData replaces the list and redraws all rows. onBindViewHolder
 * gives each holder its URL, whether it is the last row, and its adapter position. A tap on the
 * row calls textUrlTap and the edit icon calls editUrlTap. A long press calls textUrlLongTap and
 * then shows a popup list whose single delete entry calls deleteUrl with the same URL and
 * position. The divider under a row is hidden only on the last row.
 */
package com.zenravex.unitube.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lxj.xpopup.XPopup
import com.zenravex.unitube.R
import com.zenravex.unitube.tools.Utils

class UrlHistoryAdapter(private val listener: UrlHistoryAdapterListener) : RecyclerView.Adapter<UrlHistoryAdapter.HistoryViewHolder>() {

    private var historyList: List<String> = emptyList()

    /**
     * Keeps the given list reference and refreshes every row.
     */
    fun setData(newHistoryList: List<String>) {
        historyList = newHistoryList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.url_history, parent, false)
        return HistoryViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // With four URLs, only position 3 gives true (3 >= 3), which hides that row's divider. The
        // position also goes to the long-press and delete callbacks.
        holder.bind(historyList[position], position >= itemCount - 1, position)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    class HistoryViewHolder(itemView: View, private val listener: UrlHistoryAdapterListener) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.text_url)
        val linearLayout = itemView.findViewById<LinearLayout>(R.id.linearLayout)
        val iconHistory = itemView.findViewById<ImageView>(R.id.icon_history)
        val iconEdit = itemView.findViewById<ImageView>(R.id.icon_edit)
        val line = itemView.findViewById<View>(R.id.line)

        fun bind(url: String, isEndItem: Boolean = false, position: Int) {
            textView.text = url
            linearLayout.setOnClickListener {
                listener.textUrlTap(url)
            }
            // A long press notifies the listener, then opens a delete popup anchored on the
            // history icon. Returning true consumes it, so no tap follows.
            linearLayout.setOnLongClickListener {
                listener.textUrlLongTap(url, position, it)
                showPopupMenu(url, position, iconHistory)
                true
            }
            iconEdit.setOnClickListener{ listener.editUrlTap(url) }

            // Both branches set the visibility because holders are recycled. A holder last bound
            // to the final row would otherwise keep its divider hidden.
            if(isEndItem)
                line.visibility = View.GONE
            else
                line.visibility = View.VISIBLE
        }

        private fun showPopupMenu(url: String, position: Int, view: View) {
            val menuTitle = Utils.getApplication().getString(R.string.delete_title)
            val menuItems = listOf(menuTitle)

            // Attach a delete menu to the given view
            val deleteMenu = XPopup.Builder(itemView.context)
                .hasShadowBg(false)
                .atView(view)
                .asAttachList(menuItems.toTypedArray(), null, { index, _ ->
                    if(index == 0)
                        listener.deleteUrl(url, position, view)
                }, 0, 0, Gravity.LEFT)
            deleteMenu.show()
        }
    }
}
