/*
 * Groups constant path strings and the usrimg name as compile-time values.
 */
package com.oplus.pcengine.utils

object AppConstants {
    const val DATA_FILE_PATH =
        "/data/data/com.oplus.pcengine/"
    const val USRIMG = "usrimg"
    const val ODM_ETC_ASSETS_PATH = "/odm/etc/assets/"
}
