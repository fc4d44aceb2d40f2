/*
 * Holds one venue's built-in menu as an ordered list of categories and turns it into
 * MenuItemEntity rows on request. Each category is a name plus item triples of name, description
 * and price in cents. shishabella() walks the categories in their listed order and gives each item
 * a category, a sort order worked out from its positions, and a modifier string picked by modsFor
 * from the category name and item name. Nothing here keeps mutable state, so each call builds a
 * fresh list.
 */
package com.peltelix.app.menu

import com.peltelix.app.db.MenuItemEntity

/**
 * Built-in venue menus. Each category lists its items as name, description
 * and price in cents.
 */
object StarterMenus {

    /**
     * Triple order is name, description, cents, and shishabella() destructures it in that same
     * order, so reordering the fields would silently swap values in the built rows.
     */
    private data class Cat(val name: String, val items: List<Triple<String, String, Int>>) // name, desc, cents

    /**
     * Shared description text for every non-premium shisha item, so all of them show the same
     * flavour line.
     */
    private const val FLAVOURS =
        "Flavours: Mint, Double Apple, Grape, Watermelon, Orange, Lemon, Kiwi, Blueberry, Gum, Peach. Or ask for a mix."
    /**
     * Semicolon-separated entries, each with a leading "*", in the same format FLAVOUR_PICKS
     * builds at runtime.
     */
    private const val PREMIUM_PICKS = "*Love 66;*Lady Killer;*Joker 777;*Sheikh Money"
    /**
     * Turns the flavour names into "*Mint;*Double Apple;…;*Peach", keeping the list order.
     */
    private val FLAVOUR_PICKS = listOf("Mint", "Double Apple", "Grape", "Watermelon", "Orange",
        "Lemon", "Kiwi", "Blueberry", "Gum", "Peach").joinToString(";") { "*$it" }

    /**
     * List order matters: a category's position sets the hundreds of its items' sortOrder, and an
     * item's position within its category sets the units. Prices are whole cents, so 6700 is 67.00
     * and 1595 is 15.95.
     */
    private val shishabella = listOf(
        Cat("💨 Shisha", listOf(
            Triple("Normal Head", FLAVOURS, 6700),
            Triple("Fresh Apple Head", FLAVOURS, 6800),
            Triple("Fresh Orange Head", FLAVOURS, 7000),
            Triple("Fresh Pineapple Head", FLAVOURS, 7700),
            Triple("Premium Shisha", "Premium flavours: Love 66, Lady Killer, Joker 777, Sheikh Money. Pineapple head only.", 8800))),
        Cat("🥜 Little Nibbles", listOf(
            Triple("Mixed Nuts", "Cashew, almonds and pistachio", 2100),
            Triple("Watered Carrots", "Sliced with fresh lemon juice, cumin and salt", 1300),
            Triple("Fruit Platter for 2", "Fresh seasonal fruit", 3300),
            Triple("Fruit Platter for 4", "Fresh seasonal fruit", 5300))),
        Cat("🍹 Mocktails", same("", 2300, "Virgin Mojito", "Watermelon Mojito", "Passionate", "Strawberry Daiquiri", "Love Spell") +
            listOf(Triple("Frozen Fresh Lemon with Mint", "", 2200))),
        Cat("🍊 Fresh Juices", listOf(
            Triple("Lemon & Mint", "", 2100), Triple("Watermelon", "", 2100), Triple("Apple", "", 1500),
            Triple("Orange", "", 1500), Triple("Carrot", "", 1500), Triple("Mango", "", 1800), Triple("Guava", "", 1800))),
        Cat("🥤 Soft Drinks", listOf(
            Triple("Soft Drink Can", "Coke, Coke Zero or Sprite", 800), Triple("Soft Drink Jug", "", 2200),
            Triple("Sparkling Water 750ml", "", 1200), Triple("Acqua Panna Still Water 750ml", "", 1100),
            Triple("Red Bull", "", 1200), Triple("V Energy Drink", "", 1200), Triple("Lemon, Lime & Bitters", "", 1200))),
        Cat("🫖 Teas", same("", 800, "Earl Grey", "Peppermint", "Lebanese Tea", "Chamomile",
            "English Breakfast", "Cinnamon with Mint")),
        Cat("☕ Coffee", listOf(
            Triple("Cappuccino", "Topped with fresh cream if you like", 800), Triple("Latte", "", 800),
            Triple("Flat White", "", 800), Triple("Long Black", "", 800), Triple("Espresso", "", 800),
            Triple("Macchiato", "", 800), Triple("Piccolo", "", 800), Triple("Mocha", "", 800),
            Triple("Chai Latte", "", 800), Triple("Lebanese Coffee", "", 700), Triple("Iced Coffee", "", 1400),
            Triple("Matcha Hot", "", 1100), Triple("Matcha Cold", "", 1300))),
        Cat("🍦 Ice Cream & Shakes", listOf(
            Triple("Ashta Ice Cream (2 pcs)", "Lebanese style, topped with crunchy pistachios", 2400),
            Triple("Ice Cream (1 scoop)", "Chocolate or vanilla", 600),
            Triple("Chocolate Shake", "", 1600), Triple("Vanilla Shake", "", 1700), Triple("Strawberry Shake", "", 1700))),
        Cat("🥛 Bella Shakes", listOf(
            Triple("Bella Chocolate", "", 1500), Triple("Bella Strawberry", "", 1500),
            Triple("Bella Vanilla", "", 1500), Triple("Oreo", "", 1700), Triple("Lotus", "", 1700))),
        Cat("🍰 Desserts", listOf(
            Triple("Sizzling Knafeh", "Topped with crunchy pistachio and honey syrup", 2600),
            Triple("Knafeh", "", 2100),
            Triple("Halawet Jibn", "Semolina and sweet halloumi, topped with ashta and crunchy pistachio", 2200),
            Triple("Baklava", "", 900), Triple("Baklava with Ice Cream", "", 1600),
            Triple("Waffles", "With Belgian chocolate", 2200), Triple("Bella Waffles", "", 2200),
            Triple("Bella Crepes", "", 2200), Triple("San Sebastián Cheesecake", "Topped with Belgian chocolate", 1500),
            Triple("Dark Chocolate Cake", "", 1500), Triple("Belgian Chocolate Pizza", "Strawberries, banana and pistachio", 2300),
            Triple("The Luscious Layered Honey Cake", "Cream-filled honey sponge layers", 1500),
            Triple("The Social Biscoff Melt Cake", "", 1500))),
        Cat("🍓 Açaí", listOf(
            Triple("Açaí Bowl", "With strawberry, banana and granola", 1595),
            Triple("Açaí Cup", "With strawberry, banana and granola", 1395),
            Triple("Açaí Soft Serve", "With strawberry, banana and granola", 850))),
        Cat("🥭 Smoothies", same("", 1500, "Purple Power", "Mixed Berries", "Mango")),
        Cat("🍸 Lebanese Cocktails", listOf(
            Triple("Bella Signature Cocktail", "Topped with fresh ashta, honey and nuts", 2400),
            Triple("Avocado Blast", "Topped with fresh ashta and honey", 2100))),
        Cat("🍨 Gelato", same("", 600, "Vanilla", "Deadly Chocolate", "Salted Caramel Peanut Butter Brownie",
            "Lotus Biscoff", "Ashta", "Mango Sorbet", "Passionfruit Sorbet", "Soft Serve Vanilla")),
        Cat("➕ Add-ons", same("Sauce add-on", 300, "Nutella", "Peanut Butter", "Honey", "Biscoff", "Bueno", "Pistachio") +
            same("Fruit add-on", 300, "Add Watermelon", "Add Apple", "Add Kiwi"))
    )

    /**
     * Builds one triple per name, all with the same description and price; no names gives an empty
     * list. Mocktails and Add-ons join two such lists or add a list with +, and the order of the
     * items follows that joining.
     */
    private fun same(desc: String, price: Int, vararg names: String) = names.map { Triple(it, desc, price) }

    /** Modifier list for an item: flavour picks on shishas (premium picks on
     *  premium ones), "-Ice" on iced items. */
    private fun modsFor(cat: String, name: String): String = when {
        // This check must stay ahead of the plain shisha case, because "Premium Shisha" would
        // otherwise also match that case and get the ordinary flavour picks.
        cat.contains("Shisha") && name.startsWith("Premium") -> PREMIUM_PICKS
        // Matches on a substring of the category name, so the emoji prefix in "💨 Shisha" does not
        // stop the match.
        cat.contains("Shisha") -> FLAVOUR_PICKS
        // Case-insensitive match, so "Iced Coffee" gets "-Ice". "Frozen Fresh Lemon with Mint"
        // does not contain "Iced", so it gets an empty string.
        name.contains("Iced", ignoreCase = true) -> "-Ice"
        else -> ""
    }

    /**
     * sortOrder = 100 * (category index + 1) + item index + 1. For example, "Normal Head" gets
     * 101, "Premium Shisha" gets 105, and "Mixed Nuts" gets 201. The values stay grouped by
     * category only while each category has fewer than 100 items.
     */
    fun shishabella(): List<MenuItemEntity> = shishabella.flatMapIndexed { catIndex, cat ->
        cat.items.mapIndexed { itemIndex, (name, description, cents) ->
            MenuItemEntity(category = cat.name, name = name, description = description, priceCents = cents,
                sortOrder = 100 * (catIndex + 1) + itemIndex + 1, modifiers = modsFor(cat.name, name))
        }
    }

    /**
     * Venue name kept next to the menu it labels; as a const it is inlined wherever it is used.
     */
    const val SHISHABELLA_NAME = "Shishabella"
}
