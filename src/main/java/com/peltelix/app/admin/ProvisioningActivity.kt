/*
 * Answers device-provisioning requests with a result chosen by the intent action, then closes
 * without showing any UI. A provisioning-mode query gets back an extra that requests a fully
 * managed device, and a compliance check gets a plain OK.
 */
package com.peltelix.app.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/**
 * Entry point for Android Enterprise provisioning intents
 * (ACTION_GET_PROVISIONING_MODE, ACTION_ADMIN_POLICY_COMPLIANCE).
 * It only acknowledges the intent and finishes.
 */
class ProvisioningActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null intent or an unknown action falls through to the CANCELED branch.
        when (intent?.action) {
            DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE -> {
                setResult(Activity.RESULT_OK)
            }
            DevicePolicyManager.ACTION_GET_PROVISIONING_MODE -> {
                // Ask for a fully managed device.
                val resultData = Intent().apply {
                    putExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                        DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE
                    )
                }
                setResult(Activity.RESULT_OK, resultData)
            }
            else -> {
                setResult(Activity.RESULT_CANCELED)
            }
        }
        // This runs on every branch, so the activity always closes right after it sets its result.
        finish()
    }
}
