package com.zenravex.unitube.interfaces;

/**
 * Buttons of an input dialog; okTap gets the text entered.
 */
public interface DialogTapInterface {
    void cancelTap();

    void okTap(String key);
}
