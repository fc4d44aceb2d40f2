/*
 * Shows AirHockeyView filling the whole screen inside a FrameLayout, and calls BaseGameActivity's
 * onCreate first so the kiosk setup runs before setContentView.
 */
package com.peltelix.app.games

import android.os.Bundle
import android.widget.FrameLayout

class AirHockeyActivity : BaseGameActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.addView(
            AirHockeyView(this),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        setContentView(root)
    }
}
