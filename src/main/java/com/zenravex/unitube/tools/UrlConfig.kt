/*
 * Holds one fixed guide page address as a read-only string.
 */
package com.zenravex.unitube.tools

object UrlConfig {
    val guideUrl: String = "https://vendor.example/guide/how-to-download-and-convert-videos-on-android/"
}
