package com.zenravex.unitube.fragments

/** Home page states: NORMAL grid, TOP (URL input with its recent list), ICONALL (all sites). */
enum class IconFragmentState {
    NORMAL, TOP, ICONALL
}
