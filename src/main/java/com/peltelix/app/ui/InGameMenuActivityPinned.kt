package com.peltelix.app.ui

/**
 * Same screen as InGameMenuActivity, under its own class name.
 */
class InGameMenuActivityPinned : InGameMenuActivity()
