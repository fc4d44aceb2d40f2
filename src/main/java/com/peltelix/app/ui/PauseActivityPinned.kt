package com.peltelix.app.ui

/**
 * Separate activity class for [PauseActivity]; it adds no behaviour of its own.
 */
class PauseActivityPinned : PauseActivity()
