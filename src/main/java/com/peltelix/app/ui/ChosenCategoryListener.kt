/*
 * Writes the spinner's chosen category into a shared reference, which saveItem reads as the item's
 * category.
 */
package com.peltelix.app.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class ChosenCategoryListener(
    private val chosenCat: Ref.ObjectRef<String>,
    private val activity: MenuAdminActivity
  ) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
      // Relies on spinner positions matching the order of customCategories.
      chosenCat.element = activity.customCategories[pos]
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
  }
