/*
 * Shows games in a RecyclerView grid through a ListAdapter. Submitted lists are diffed by package
 * name, and each bind fills one tile from its GameInfo and wires the tap to onSelect.
 */
package com.peltelix.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.peltelix.app.databinding.ItemGameBinding
import com.peltelix.app.games.GameCategories
import com.peltelix.app.games.GameInfo

/** One tile in the game grid: icon, label, player count, lock overlay and 18+ badge. */
class GameAdapter(
    private val onSelect: (GameInfo) -> Unit
) : ListAdapter<GameInfo, GameAdapter.VH>(object : DiffUtil.ItemCallback<GameInfo>() {
    override fun areItemsTheSame(a: GameInfo, b: GameInfo) = a.packageName == b.packageName
    /**
     * Contents are also compared by package name only, so an entry that keeps its package counts
     * as unchanged and is not rebound on submit.
     */
    override fun areContentsTheSame(a: GameInfo, b: GameInfo) = a.packageName == b.packageName
}) {

    /** When true every tile shows the lock overlay. */
    var locked = false
        set(value) { if (field != value) { field = value; notifyDataSetChanged() } }

    inner class VH(val binding: ItemGameBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemGameBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.binding.imageGameIcon.setImageDrawable(item.icon)
        holder.binding.textGameLabel.text = item.label.uppercase()
        holder.binding.textPlayerCount.text = L.t(item.playerCount)
        /**
         * Reads the adapter-wide locked flag. Its setter rebinds every tile, and only when the
         * value actually changes.
         */
        holder.binding.lockOverlay.visibility = if (locked) View.VISIBLE else View.GONE
        holder.binding.badge18.visibility = if (GameCategories.is18(item.packageName)) View.VISIBLE else View.GONE
        /**
         * The listener is set again on every bind because holders are recycled and must capture
         * the item now at this position.
         */
        TapGuard.tap(holder.binding.root) {
            onSelect(item)
        }
    }
}
