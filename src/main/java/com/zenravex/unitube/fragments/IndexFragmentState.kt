package com.zenravex.unitube.fragments

/** Web page states: NORMAL shows the page, HISTORY the URL input with its recent list. */
enum class IndexFragmentState {
    NORMAL, HISTORY
}
