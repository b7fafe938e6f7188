// Stand-in for the unserved XPopup library (com.lxj.xpopup): the list-tap listener its callers use.
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
