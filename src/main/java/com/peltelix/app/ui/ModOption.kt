package com.peltelix.app.ui

/** A single modifier option with its extra cost. */
data class ModOption(val name: String, val extraCents: Int, val kind: Char) {
    /** Token made of the kind character followed by the name. */
    val token get() = "$kind$name"
}
