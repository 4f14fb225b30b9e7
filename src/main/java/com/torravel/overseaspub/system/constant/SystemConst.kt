/*
 * Shared keys and codes. LauncherActivity reads TEST_SET_H5_URL from the config store to decide
 * whether to store the local server's address.
 */
package com.torravel.overseaspub.system.constant

object SystemConst {
    val TEST_SET_H5_URL = "test_set_h5_url"
    const val REQUEST_LOCATION_PERMISSION = "REQUEST_LOCATION_PERMISSION"
    const val ENABLE_BLUETOOTH = "ENABLE_BLUETOOTH"
    const val ENABLE_LOCATION_SERVICE = "ENABLE_LOCATION_SERVICE"


    const val USER_SYSTEM_PERSISTENT = 0
    const val USER_SYSTEM_REMOVABLE = 1




    const val H5_VERSION = "h5_version"
}
