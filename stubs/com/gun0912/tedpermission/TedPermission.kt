// Stand-in for TedPermission 2's entry point (TedPermission.with), which the served 3.3.0 library
// no longer has. The asking itself is done by the served 3.3.0 PermissionBuilder.checkPermissions().
package com.gun0912.tedpermission

import android.content.Context
import com.gun0912.tedpermission.provider.TedPermissionProvider

object TedPermission {
    @JvmStatic fun with(context: Context): Builder {
        // 3.3.0 takes its context from its ContentProvider, which may not have run for this
        // application (under Robolectric it keeps an earlier test's): use the caller's.
        TedPermissionProvider.context = context.applicationContext
        return Builder()
    }

    class Builder : PermissionBuilder<Builder>() {
        fun check() {
            checkPermissions()
        }
    }
}
