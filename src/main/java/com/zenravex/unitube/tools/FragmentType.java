package com.zenravex.unitube.tools;

/**
 * Pages of the main pager; each ordinal is the page's position.
 */
public enum FragmentType {
    HOME, WEB, DOWNLOAD, FILES
}
