/*
 * Adds no behaviour of its own; it only subclasses MenuActivity.
 */
package com.peltelix.app.ui

class MenuActivityPinned : MenuActivity()
