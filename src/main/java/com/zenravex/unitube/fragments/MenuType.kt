/*
 * Enumerates five menu kinds: MENU, BUY, SETTING, HELP and REGISTER.
 */
package com.zenravex.unitube.fragments

enum class MenuType {
    MENU, BUY, SETTING, HELP, REGISTER
}
