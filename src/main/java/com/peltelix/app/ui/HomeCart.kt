/*
 * Keeps one process-wide cart of unit counts keyed by string, with every read and write locked on
 * the map. Each change is followed by a restart of a main-looper timer and a call to every
 * listener. The timer runs `clear()` only when no change has arrived for `IDLE_CLEAR_MS` while
 * lines remain. `clear()` also resets `AgeCheck` and cancels the timer. Screens read totals
 * through `qty` or take a copy through `snapshot`.
 */
package com.peltelix.app.ui

import android.os.Handler
import android.os.Looper
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Session cart shared by the home screens.
 *
 * Lines are keyed by string; [Modifiers.idOf] maps a key back to its menu
 * item id. Each line holds between 1 and 20 units. The cart clears itself
 * after [IDLE_CLEAR_MS] without a change.
 */
object HomeCart {

    /** Clear the cart after this long with no add/qty-change. */
    const val IDLE_CLEAR_MS = 180_000L

    /**
     * Insertion order matters: `removeOne` takes the last matching key, and `snapshot` copies
     * lines in that order.
     */
    private val lines = LinkedHashMap<String, Int>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single `Runnable` instance lets `removeCallbacks` in `poke` and `clear` cancel the pending
     * post.
     */
    private val idleClear = Runnable { clear() }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners run on the calling thread after the lock is released, and the copy-on-write list
     * tolerates add or remove during this loop.
     */
    private fun notifyChanged() { for (l in listeners) l() }

    /** (Re)start the idle cart-clear timer; it only runs while the cart has lines. */
    fun poke() {
        handler.removeCallbacks(idleClear)
        if (!isEmpty()) handler.postDelayed(idleClear, IDLE_CLEAR_MS)
    }

    /** Total quantity across every line that belongs to menu item [id]. */
    fun qty(id: Int): Int = synchronized(lines) {
        // Example: two keys that map to id 5, holding 2 and 3 units, give 5.
        lines.entries.filter { Modifiers.idOf(it.key) == id }.sumOf { it.value }
    }

    /** Adjust the plain-item line for [id] by [delta]; drops the line at 0. */
    fun change(id: Int, delta: Int) = changeKey(id.toString(), delta)

    /** Adjust any line [key] by [delta]; drops the line at 0. */
    fun changeKey(key: String, delta: Int) {
        synchronized(lines) {
            // Example: a line at 19 with delta 4 becomes 20, and a line at 2 with delta -5 becomes
            // 0 and is removed.
            val next = ((lines[key] ?: 0) + delta).coerceIn(0, 20)
            if (next == 0) lines.remove(key) else lines[key] = next
        }
        poke(); notifyChanged()
    }

    /**
     * Re-key a line.
     * Moves [old]'s quantity onto [new], merging if [new] already exists.
     */
    fun replaceKey(old: String, new: String) {
        if (old == new) return
        synchronized(lines) {
            // A missing `old` key returns without poking or notifying.
            val v = lines.remove(old) ?: return
            // The merge caps at 20 and drops the excess, so 15 merged into 10 gives 20.
            lines[new] = ((lines[new] ?: 0) + v).coerceAtMost(20)
        }
        poke(); notifyChanged()
    }

    /** Remove one unit of the last line in insertion order for [id], if any. */
    fun removeOne(id: Int) {
        synchronized(lines) {
            val key = lines.keys.lastOrNull { Modifiers.idOf(it) == id }
            if (key != null) {
                val v = (lines[key] ?: 1) - 1
                if (v <= 0) lines.remove(key) else lines[key] = v
            }
        }
        // Poke and notify happen even when no line matched `id`.
        poke(); notifyChanged()
    }

    /** Clear the whole cart and reset the age check. */
    fun clear() {
        synchronized(lines) { lines.clear() }
        AgeCheck.reset()
        // The timer stays cancelled until the next change calls `poke`.
        handler.removeCallbacks(idleClear)
        notifyChanged()
    }

    fun isEmpty(): Boolean = synchronized(lines) { lines.isEmpty() }
    fun snapshot(): Map<String, Int> = synchronized(lines) { LinkedHashMap(lines) }
}
