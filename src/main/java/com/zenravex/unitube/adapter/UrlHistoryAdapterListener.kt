package com.zenravex.unitube.adapter

import android.view.View

/**
 * Row actions of the URL history lists.
 */
interface UrlHistoryAdapterListener {
    fun textUrlTap(url: String)
    fun editUrlTap(url: String)
    fun deleteUrl(url: String, position: Int, view: View)
    fun textUrlLongTap(url: String, position: Int, view: View)
}
