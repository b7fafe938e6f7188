package com.zenravex.unitube.tools;

/**
 * Menu actions the web page passes to its activity.
 */
public enum WebMenuType {
    HOME
}
