/*
 * Gives the platform name as the word Android plus the OS release.
 */
package util

import android.os.Build

object DeviceContextProvider {
    fun platformName() = "Android " + Build.VERSION.RELEASE
}
