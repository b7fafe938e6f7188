/*
 * Shows a list of copied URL strings in a RecyclerView, with each row reading the localized
 * copied-link label, a colon and the URL. setData replaces the whole list and redraws every row.
 * onCreateViewHolder inflates the copy_url_history layout and gives each holder the shared
 * listener. onBindViewHolder passes the string at that position to bind. A tap on the row reports
 * the URL through textUrlTap, and a tap on the edit icon reports it through editUrlTap.
 */
package com.zenravex.unitube.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenravex.unitube.R
import com.zenravex.unitube.tools.Utils

class CopyUrlHistoryAdapter(private val listener: UrlHistoryAdapterListener) : RecyclerView.Adapter<CopyUrlHistoryAdapter.HistoryViewHolder>() {

    private var historyList: List<String> = emptyList()

    /**
     * Keeps the given list reference as is and refreshes all rows at once, since no per-item
     * change is computed.
     */
    fun setData(newHistoryList: List<String>) {
        historyList = newHistoryList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.copy_url_history, parent, false)
        return HistoryViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // The second argument is true only for the last row: with three URLs, position 2 gives 2
        // >= 2.
        holder.bind(historyList[position], position >= itemCount - 1)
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

        fun bind(url: String, isEndItem: Boolean = false) {
            textView.text = Utils.getApplication().getString(R.string.copied_link) + ": " + url
            linearLayout.setOnClickListener {
                listener.textUrlTap(url)
            }
            iconEdit.setOnClickListener{ listener.editUrlTap(url) }
        }
    }
}
