/*
 * Declares a private constant flag set to false, visible only within this file.
 */
package com.peltelix.app.ui

private const val LEGACY_EDITORS = false
