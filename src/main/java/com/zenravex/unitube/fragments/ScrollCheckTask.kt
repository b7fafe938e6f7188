package com.zenravex.unitube.fragments

import java.util.TimerTask

/**
 * Rescheduled on every scroll of the web page, so it only runs once scrolling has paused: the page
 * then counts as no longer scrolling.
 */
class ScrollCheckTask(private val fragment: IndexFragment) : TimerTask() {
    override fun run() {
        fragment.setScrollWeb(false)
        cancel()
    }
}
