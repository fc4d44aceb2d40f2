/*
 * Forwards every click, together with the clicked view, to handleClick, passing along the shared
 * selected holder, key, value map, activity and three layouts captured when the listener was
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
    private val values: Map<Any, TextView>,
    private val activity: AdminActivity,
    private val firstLayout: LinearLayout,
    private val secondLayout: LinearLayout,
    private val thirdLayout: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        handleClick(selected, key, values, activity, firstLayout, secondLayout, thirdLayout, view)
    }
}
