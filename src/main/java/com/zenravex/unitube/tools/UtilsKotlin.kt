/*
 * Keeps a newest-first list of URLs in a single user setting, saved as newline-joined text and
 * split back on read. Adding reads the stored list, prepends the URL only if it is new, trims to
 * the cap and saves. Deleting one URL rewrites the list without it, while clearing saves an empty
 * list.
 */
package com.zenravex.unitube.tools

object UtilsKotlin {

    private const val urlHistoryMaxSize = 50

    fun addUrlToHistory(url: String) {
        val historyUrls = getHistoryUrls()
        var isUrlContains = false
        for(u in historyUrls) {
            // A URL that is already stored keeps its current place instead of moving to the front.
            if(u == url)
                isUrlContains = true
        }

        val mutableHistory = historyUrls.toMutableList()
        if(!isUrlContains)
            mutableHistory.add(0, url)

        val limitedHistory =
            if(mutableHistory.size >= urlHistoryMaxSize)
                mutableHistory.subList(0, urlHistoryMaxSize)
            else
                mutableHistory

        Utils.saveUserSettings("recent_searches_urls", limitedHistory.joinToString("\n"))
    }

    fun getHistoryUrls(): List<String> {
        val historyUrlsString = Utils.getUsetSettings("recent_searches_urls")
        // Checked first because splitting an empty string gives one empty entry. One URL a line,
        // since URLs may hold commas.
        return if (historyUrlsString.isEmpty()) {
            emptyList()
        } else {
            historyUrlsString.split("\n")
        }
    }

    fun deleteHistoryUrl(url: String) {
        val history = getHistoryUrls().toMutableList()
        history.remove(url)
        Utils.saveUserSettings("recent_searches_urls", history.joinToString("\n"))
    }

    fun deleteAllHistoryUrl() {
        Utils.saveUserSettings("recent_searches_urls", emptyList<String>().joinToString(","))
    }
}
