package com.peltelix.app.ui

import com.peltelix.app.cloud.Cloud
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.orders.OrderLineItem
import kotlin.math.roundToInt

/**
 * Menu options defined as data on each item's `modifiers` field.
 *
 * Syntax — each option is its own token, separated by "|" or ";":
 *
 * ```
 *   +Name:price   added modifier; the price (e.g. 1.50) is stored in cents
 *   -Name         removal modifier (always free)
 *   *Name:price   supercharged modifier; price optional
 * ```
 *
 * Tokens without one of these prefixes are ignored.
 *
 * Whether an item needs an age check comes from [Cloud.isAgeCheck], not
 * from its options.
 *
 * A choice is stored as a self-describing cart key (see [keyOf]) that
 * carries the item id plus the picked option tokens, so it can be printed
 * and priced on its own.
 */
object Modifiers {

    /**
     * Parse a menu item's `modifiers` field into its options.
     *
     * Tokens without a valid `+`/`-`/`*` prefix or with an empty name are
     * skipped; "|" and ";" are stripped from names.
     */
    fun parse(raw: String): List<ModOption> =
        raw.split('|', ';').map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { tok ->
            val kind = tok[0]
            if (kind != '+' && kind != '-' && kind != '*') return@mapNotNull null
            val body = tok.substring(1).trim()
            val colon = body.lastIndexOf(':')
            val namePart = (if (colon > 0) body.substring(0, colon) else body).trim()
                .replace("|", "").replace(";", "")
            if (namePart.isEmpty()) return@mapNotNull null
            val extra = when {
                kind == '-' -> 0
                colon > 0 -> ((body.substring(colon + 1).trim().toDoubleOrNull() ?: 0.0) * 100).roundToInt()
                else -> 0
            }
            ModOption(namePart, extra, kind)
        }

    /** True if the item has any options. */
    fun hasOptions(item: MenuItemEntity): Boolean = parse(item.modifiers).isNotEmpty()

    /** All of the item's selectable options, in order. */
    fun options(item: MenuItemEntity): List<ModOption> = parse(item.modifiers)

    // ── Cart key — the stored form of a choice picked ────────────────────
    //
    // A choice with no picks is stored by its bare id ("14"). Any other
    // choice is stored self-describing:  "<id>|+Lemon|-Cup|*Slice".

    /** Cart key for item [id] with the tapped [picks] (empty picks → id only). */
    fun keyOf(id: Int, picks: List<ModOption>): String =
        if (picks.isEmpty()) id.toString() else id.toString() + picks.joinToString("") { "|" + it.token }

    /** The menu item id a cart key points at, or -1. */
    fun idOf(key: String): Int = key.substringBefore('|').toIntOrNull() ?: -1

    /** The `+Name` / `-Name` / `*Name` tokens a cart key carries (empty for none). */
    fun tokensOf(key: String): List<String> =
        key.split('|').drop(1).filter { it.isNotEmpty() }

    /** Unit price (cents) for this line: item price + the paid modifiers chosen. */
    fun unitCents(item: MenuItemEntity, key: String): Int {
        val tokens = tokensOf(key)
        if (tokens.isEmpty()) return item.priceCents
        val paid = options(item)
            .filter { it.kind != '-' && tokens.contains(it.token) }
            .sumOf { it.extraCents }
        return item.priceCents + paid
    }

    // ── Human-readable choice text ───────────────────────────────────────

    private fun phrase(tok: String): String = when (tok.firstOrNull()) {
        '+' -> L.t("with", tok.substring(1))
        '-' -> L.t("without", tok.substring(1))
        else -> tok.substring(1)
    }

    /**
     * Just the translated choices, e.g. "With Oat Milk, Without Foam".
     * Empty when unmodified.
     */
    fun choicesText(key: String): String = tokensOf(key).joinToString(", ") { phrase(it) }

    /**
     * Item name + translated choices, e.g.
     * "Milkshake (With Oat Milk, Without Foam)", or just the name.
     */
    fun label(item: MenuItemEntity, key: String): String {
        val chosen = choicesText(key)
        return if (chosen.isEmpty()) item.name else "${item.name} ($chosen)"
    }

    /**
     * Build the [OrderLineItem] for a sale: removal tokens become the free
     * mods, chosen non-removal options become (name, extra cents) pairs.
     */
    fun orderLine(item: MenuItemEntity, key: String, qty: Int): OrderLineItem {
        val tokens = tokensOf(key)
        val avail = options(item)
        return OrderLineItem(
            name = item.name,
            quantity = qty,
            priceCents = unitCents(item, key),
            docId = item.docId,
            without = tokens.filter { it.startsWith("-") }.map { it.substring(1) },
            extras = avail.filter { it.kind != '-' && tokens.contains(it.token) }
                .map { it.name to it.extraCents },
            supercharged = item.isSupercharged,
            ageCheck = Cloud.isAgeCheck(item.docId),
        )
    }
}
