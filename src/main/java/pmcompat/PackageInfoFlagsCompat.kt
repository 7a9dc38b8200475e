package pmcompat

import android.content.pm.PackageManager

object PackageInfoFlagsCompat {

    /** GET_ACTIVITIES as the flags object of API 33 and above. */
    fun activities(): PackageManager.PackageInfoFlags =
        PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
}
