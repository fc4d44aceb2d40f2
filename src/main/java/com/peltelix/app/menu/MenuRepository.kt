/*
 * Keeps the kiosk menu in the local database behind KioskDao, and keeps one display flag in a
 * private SharedPreferences file. Reads pass through getAllItems, which puts the rows into a
 * stable on-screen order. Writes pass straight to the DAO. seedDummyData fills an empty table with
 * sample items and, if given a Context, then calls FirebaseSync.pushMenuItems.
 */
package com.peltelix.app.menu

import android.content.Context
import android.content.SharedPreferences
import com.peltelix.app.db.KioskDao
import com.peltelix.app.db.KioskDatabase
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.sync.FirebaseSync

class MenuRepository(context: Context) {

    /**
     * Every suspend method in this class goes through this one DAO instance.
     */
    private val dao   : KioskDao = KioskDatabase.get(context).dao()
    private val prefs : SharedPreferences =
        context.getSharedPreferences("menu_prefs", Context.MODE_PRIVATE)

    /**
     * Has no backing field, so every read goes to prefs and an unset value reads as false; apply()
     * writes to disk in the background, but later reads in the same process already see the new
     * value.
     */
    var showMenuOnDevice: Boolean
        get() = prefs.getBoolean("show_menu", false)
        set(v) { prefs.edit().putBoolean("show_menu", v).apply() }

    suspend fun getAllItems(): List<MenuItemEntity> {
        // The order below is built here in memory from whatever order the DAO returns.
        val items = dao.getAllMenuItems()
        // Lowest sort order per category decides the category order
        val categoryOrder = items.groupBy { it.category }
            .mapValues { (_, group) -> group.minOf { it.sortOrder } }
        // The keys are, in order: the category's lowest sortOrder, then the category name, then
        // the item's sortOrder, then the item name. For example, if A has items at 3 and 5 and B
        // has one item at 2, all of B comes first (2 < 3). The `?: 0` fallback never fires,
        // because every category in items is a key of categoryOrder.
        return items.sortedWith(
            compareBy(
                { categoryOrder[it.category] ?: 0 },
                { it.category },
                { it.sortOrder },
                { it.name }
            )
        )
    }

    /**
     * Passes the whole list in one DAO call; the DAO decides what happens to rows that are not in
     * the list.
     */
    suspend fun replaceAllItems(items: List<MenuItemEntity>) { dao.replaceMenu(items) }

    suspend fun getCategories(): List<String> = dao.getCategories()

    suspend fun upsertItem(item: MenuItemEntity) { dao.upsertMenuItem(item) }

    suspend fun deleteItem(item: MenuItemEntity) { dao.deleteMenuItem(item) }

    /**
     * Changes only the availability of the row with this id and leaves its other fields alone.
     */
    suspend fun setAvailability(id: Int, available: Boolean) {
        dao.setMenuItemAvailability(id, available)
    }

    /**
     * A non-null context is used only for the push to Firebase at the end; with null, the seed
     * stays local.
     */
    suspend fun seedDummyData(context: Context? = null) {
        // Returns early if any item already exists, so seeding never adds to a menu that is not
        // empty.
        if (dao.getAllMenuItems().isNotEmpty()) return
        // Only the first two items set modifiers; the rest leave it at the entity's default.
        // Prices are in cents, so 1499 is 14.99.
        val items = listOf(
            MenuItemEntity(category="🍔 Burgers", name="Classic Smash Burger",
                description="Double smashed patty, American cheese, pickles, onion, secret sauce",
                priceCents=1499, sortOrder=1,
                modifiers="-Pickles;-Onion;-Sauce;+Cheese:1.50;+Bacon:2.50"),
            MenuItemEntity(category="🍔 Burgers", name="Bacon BBQ Burger",
                description="Crispy bacon, cheddar, BBQ sauce, caramelised onions, brioche bun",
                priceCents=1699, sortOrder=2,
                modifiers="-Bacon;-Onions;-BBQ sauce;+Cheese:1.50"),
            MenuItemEntity(category="🍔 Burgers", name="Mushroom Swiss Burger",
                description="Sautéed mushrooms, Swiss cheese, garlic aioli, lettuce, tomato",
                priceCents=1599, sortOrder=3),
            MenuItemEntity(category="🍔 Burgers", name="Veggie Burger",
                description="House-made black bean patty, avocado, pico de gallo, chipotle mayo",
                priceCents=1399, sortOrder=4),
            MenuItemEntity(category="🍟 Sides", name="Loaded Fries",
                description="Crispy fries, cheddar sauce, bacon bits, jalapeños, sour cream",
                priceCents=899, sortOrder=1),
            MenuItemEntity(category="🍟 Sides", name="Onion Rings",
                description="Beer-battered onion rings with smoky ranch dipping sauce",
                priceCents=699, sortOrder=2),
            MenuItemEntity(category="🍟 Sides", name="Coleslaw",
                description="Creamy house-made coleslaw with apple cider vinegar",
                priceCents=499, sortOrder=3),
            MenuItemEntity(category="🍟 Sides", name="Corn on the Cob",
                description="Grilled corn, butter, sea salt and paprika",
                priceCents=599, sortOrder=4),
            MenuItemEntity(category="🥤 Drinks", name="Craft Lemonade",
                description="Freshly squeezed lemonade with mint and crushed ice",
                priceCents=599, sortOrder=1),
            MenuItemEntity(category="🥤 Drinks", name="Milkshake",
                description="Choose: Vanilla, Chocolate, Strawberry or Salted Caramel",
                priceCents=799, sortOrder=2),
            MenuItemEntity(category="🥤 Drinks", name="Soft Drink",
                description="Coke, Diet Coke, Sprite or Fanta with ice",
                priceCents=399, sortOrder=3),
            MenuItemEntity(category="🥤 Drinks", name="Sparkling Water",
                description="San Pellegrino 500ml",
                priceCents=349, sortOrder=4),
            MenuItemEntity(category="🍗 Snacks", name="Chicken Wings",
                description="6 wings tossed in buffalo, honey soy or BBQ sauce",
                priceCents=1299, sortOrder=1),
            MenuItemEntity(category="🍗 Snacks", name="Mozzarella Sticks",
                description="Golden fried mozzarella sticks with marinara sauce",
                priceCents=899, sortOrder=2),
            MenuItemEntity(category="🍗 Snacks", name="Nachos",
                description="Corn chips, melted cheese, jalapeños, guacamole, salsa, sour cream",
                priceCents=1099, sortOrder=3),
            MenuItemEntity(category="🍦 Desserts", name="Churros",
                description="Cinnamon sugar churros with chocolate dipping sauce",
                priceCents=799, sortOrder=1),
            MenuItemEntity(category="🍦 Desserts", name="Brownie Sundae",
                description="Warm chocolate brownie, vanilla ice cream, hot fudge, whipped cream",
                priceCents=999, sortOrder=2),
            MenuItemEntity(category="🍦 Desserts", name="Ice Cream Sandwich",
                description="Two cookies with your choice of ice cream flavour",
                priceCents=699, sortOrder=3)
        )
        // Writes the rows one at a time and does not wrap them in a transaction, so a failure
        // partway through leaves only some items stored. Later calls will then see a non-empty
        // table and skip seeding.
        items.forEach { dao.upsertMenuItem(it) }
        // Push seed data to Firebase when a context is given
        context?.let { ctx ->
            FirebaseSync.pushMenuItems(ctx)
        }
    }

    companion object {
        /**
         * A fixed list that this class does not read; getCategories reads the DAO instead. The
         * seed data uses five of these names exactly.
         */
        val CATEGORIES = listOf(
            "🍔 Burgers", "🍟 Sides", "🥤 Drinks", "🍗 Snacks",
            "🍕 Pizza", "🌮 Mexican", "🍦 Desserts", "☕ Coffee",
            "🍺 Bar", "🥗 Salads"
        )
    }
}
