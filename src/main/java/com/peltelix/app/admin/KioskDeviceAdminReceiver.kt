/*
 * The device admin component that makes this app an administrator and, through provisioning or
 * `dpm set-device-owner`, the device owner. The device-policy calls (lock-task packages, the HOME
 * gate) name it through getComponentName. When Android enables it, the bundled apps are
 * installed, since that install runs only while the app is device owner.
 */
package com.peltelix.app.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.peltelix.app.kiosk.BundledApkInstaller

/** Device admin receiver declared in the manifest with xml/device_admin. */
class KioskDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        // Does nothing unless this app is now device owner.
        BundledApkInstaller.installIfNeeded(context)
    }

    companion object {
        fun getComponentName(ctx: Context): ComponentName =
            ComponentName(ctx.applicationContext, KioskDeviceAdminReceiver::class.java)
    }
}
