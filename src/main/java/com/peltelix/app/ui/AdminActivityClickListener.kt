/*
 * Forwards every click, together with the clicked view, to handleClick, passing along the shared
 * selected holder, key, chip map, activity and the three cards captured when the listener was
 * built.
 */
package com.peltelix.app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AdminActivityClickListener(
    private val selected: Ref.ObjectRef<Any>,
    private val key: String,
    private val chips: Map<Any, TextView>,
    private val activity: AdminActivity,
    private val reportCard: LinearLayout,
    private val foodStatsCard: LinearLayout,
    private val topItemsCard: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        handleClick(selected, key, chips, activity, reportCard, foodStatsCard, topItemsCard, view)
    }
}
