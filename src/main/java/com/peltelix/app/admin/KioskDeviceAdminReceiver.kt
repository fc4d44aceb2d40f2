/*
 * The device admin component that makes this app an administrator and, through provisioning or
 * `dpm set-device-owner`, the device owner. The device-policy calls (lock-task packages, the HOME
 * gate) name it through getComponentName.
 */
package com.peltelix.app.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** Device admin receiver declared in the manifest with xml/device_admin. */
class KioskDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun getComponentName(ctx: Context): ComponentName =
            ComponentName(ctx.applicationContext, KioskDeviceAdminReceiver::class.java)
    }
}
