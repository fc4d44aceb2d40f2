/*
 * Collects a one-shot snapshot of display, memory, storage, touch, WebView and identity details as
 * a flat map. Guarded probes fall back to an empty string or zero instead of failing the read, and
 * strings are capped at 80, 40 or 64 characters.
 */
package com.peltelix.app.cloud

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebView

object DeviceSpecs {
    /** Hardware and software specs of this device as a flat map. */
    fun read(ctx: Context): Map<String, Any> {
        // getRealMetrics gives the full physical display size, including areas covered by system
        // bars, not just the app window.
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealMetrics(dm)
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)

        val pm = ctx.packageManager
        // Checks the richest feature first: jazzhand (five or more points) reports 5, distinct
        // multitouch 2, basic touch 1, none 0.
        val touchPoints = when {
            pm.hasSystemFeature("android.hardware.touchscreen.multitouch.jazzhand") -> 5
            pm.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct") -> 2
            pm.hasSystemFeature("android.hardware.touchscreen") -> 1
            else -> 0
        }
        val webviewVersion = try {
            WebView.getCurrentWebViewPackage()?.versionName ?: ""
        } catch (e: Exception) { "" }
        // SOC_MODEL exists only from API 31; older devices report Build.HARDWARE instead, and null
        // becomes empty below.
        val chipset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
        // Free bytes on the app's files partition become whole megabytes by integer division, e.g.
        // 1,572,864,000 bytes gives 1500.
        val storageFree = try {
            StatFs(ctx.filesDir.path).availableBytes / (1024 * 1024)
        } catch (e: Exception) { 0L }
        val appVersion = try {
            pm.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }

        // orientation is always reported as landscape, not read from the display; ramMb is total
        // memory in megabytes.
        return mapOf(
            "maker" to Build.MANUFACTURER.take(80),
            "model" to Build.MODEL.take(80),
            "chipset" to (chipset ?: "").take(80),
            "sdk" to Build.VERSION.SDK_INT,
            "widthPx" to dm.widthPixels,
            "heightPx" to dm.heightPixels,
            "density" to ctx.resources.displayMetrics.density.toDouble(),
            "orientation" to "landscape",
            "ramMb" to (mi.totalMem / (1024 * 1024)).toInt(),
            "storageFreeMb" to storageFree.toInt(),
            "touchPoints" to touchPoints,
            "webview" to webviewVersion.take(80),
            "appVersion" to appVersion.take(40),
            "hardwareId" to hardwareId(ctx)
        )
    }

    /** ANDROID_ID trimmed to 64 characters; empty if it can't be read. */
    private fun hardwareId(ctx: Context): String = try {
        (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "").take(64)
    } catch (e: Exception) { "" }
}
