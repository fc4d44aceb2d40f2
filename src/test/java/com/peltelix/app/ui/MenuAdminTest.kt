/*
 * Menu editor. The job: from the home screen's admin, Tools opens MenuAdminActivity, where a
 * category and an item (price with a decimal comma, options one per line) are added and the item is
 * switched unavailable; back on the home screen the item shows, dimmed. Then the rules: blank and
 * duplicate category names, rename moving the items, delete falling back to the first category
 * left, the starter menu keeping an owner's venue name, MenuRepository.getAllItems' order and
 * seedDummyData only filling an empty menu.
 */
package com.peltelix.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltelix.app.R
import com.peltelix.app.TestKiosk
import com.peltelix.app.db.MenuItemEntity
import com.peltelix.app.menu.MenuRepository
import com.peltelix.app.menu.StarterMenus
import com.peltelix.app.sync.FirebaseSync
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Drives the menu editor through its views the way a user would, then checks the result in the
 * stored menu rather than on screen. Each step clicks a shown TextView found by its exact text, or
 * fills and confirms the newest AlertDialog with dialog, and then lets the main looper run 700 ms.
 * Writes finish asynchronously, so assertions poll with TestKiosk.until before reading items().
 * The editor is always built by hand with Robolectric.buildActivity, never started by the system.
 */
@RunWith(RobolectricTestRunner::class)
class MenuAdminTest {

    /**
     * A getter, so a new MenuRepository on TestKiosk.app is built on every access instead of once
     * per test instance.
     */
    private val repo get() = MenuRepository(TestKiosk.app)
    /**
     * Blocks the test thread on getAllItems so assertions read the stored menu directly; inside
     * until it is read again on every poll.
     */
    private fun items() = runBlocking { repo.getAllItems() }

    @Test
    fun adminOpensTheEditorWhoseItemReachesTheHomeMenu() {
        val (homeCtl, admin) = TestKiosk.homeUnderAdmin()
        click(admin, "Tools")
        click(admin, "Edit the menu")
        // The admin screen's start request is only recorded by its shadow; its intent is checked
        // here and then handed to buildActivity to create the editor.
        val intent = shadowOf(admin).nextStartedActivity
        assertEquals(MenuAdminActivity::class.java.name, intent.component!!.className)
        val editor = Robolectric.buildActivity(MenuAdminActivity::class.java, intent).setup().get()
        TestKiosk.idle(500)
        click(editor, "+ Category")
        dialog("Pizza")
        click(editor, "+ Item")
        // Strings fill the dialog's fields in order, with the fourth left empty. The price "8,50"
        // uses a decimal comma and is expected to be stored as 850 cents. The two option lines are
        // expected to be joined with ";".
        dialog("Margherita", "Tomato, basil", "8,50", "", "+Cheese:1.50\n-Basil")
        assertTrue(TestKiosk.until { items().size == 1 })
        val item = items().single()
        assertEquals(listOf("Pizza", "Margherita", "850", "+Cheese:1.50;-Basil"),
            listOf(item.category, item.name, item.priceCents.toString(), item.modifiers))
        assertTrue(TestKiosk.until { "Available" in shown(editor) })
        // The first Switch in the editor's view tree is the item's availability toggle; one click
        // must clear isAvailable.
        TestKiosk.views(editor.window.decorView).first { it is Switch }.performClick()
        assertTrue(TestKiosk.until { !items().single().isAvailable })

        // Restarting and resuming the hidden home screen lets it read the menu again after the
        // editor's writes.
        homeCtl.restart().resume()
        val home = homeCtl.get()
        assertTrue(TestKiosk.until { "Margherita" in shown(home) })
        val menu = home.findViewById<RecyclerView>(R.id.recyclerMenu)
        val row = (0 until menu.childCount).map { menu.getChildAt(it) }.first { r -> TestKiosk.views(r).any { it is TextView && it.text == "Margherita" } }
        // An unavailable item is still listed, but its row is drawn at half opacity.
        assertEquals(0.5f, row.alpha)
    }

    @Test
    fun categoriesRefuseBlankAndDuplicateNamesRenameMovesItemsDeleteFallsBack() {
        TestKiosk.fresh()
        runBlocking {
            repo.upsertItem(MenuItemEntity(category = "Drinks", name = "Cola", description = "", priceCents = 300, sortOrder = 1))
            repo.upsertItem(MenuItemEntity(category = "Snacks", name = "Nuts", description = "", priceCents = 200, sortOrder = 2))
            repo.upsertItem(MenuItemEntity(category = "Snacks", name = "Chips", description = "", priceCents = 250, sortOrder = 3))
        }
        val editor = Robolectric.buildActivity(MenuAdminActivity::class.java).setup().get()
        // Categories come from the three stored items, listed as Drinks then Snacks.
        assertTrue(TestKiosk.until { editor.customCategories == listOf("Drinks", "Snacks") })
        click(editor, "+ Category")
        // A name of spaces only counts as blank.
        dialog("   ")
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast())
        click(editor, "+ Category")
        dialog("Snacks")
        assertEquals("Already exists", ShadowToast.getTextOfLatestToast())
        // Neither refused name changed the category list.
        assertEquals(listOf("Drinks", "Snacks"), editor.customCategories)

        // Clicking the chip selects Snacks, so Rename and Delete act on it.
        click(editor, "Snacks")
        click(editor, "Rename")
        dialog("Bites")
        assertTrue(TestKiosk.until { editor.selectedCategory == "Bites" })
        assertEquals(2, items().count { it.category == "Bites" })
        // Both Snacks items move to Bites, and the renamed category keeps its place after Drinks.
        assertEquals(listOf("Drinks", "Bites"), editor.customCategories)

        click(editor, "Delete")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestKiosk.until { editor.customCategories == listOf("Drinks") })
        // Deleting the category also deletes its items, so only Cola is left.
        assertEquals(listOf("Cola"), items().map { it.name })
        assertEquals("Drinks", editor.selectedCategory)
    }

    @Test
    fun starterMenuKeepsAnOwnersNameAndNamesAnUnnamedVenue() {
        // Each pair is the stored venue name before loading and the one expected after: "Rooftop"
        // is kept, and an empty name becomes the starter's "Example Lounge".
        for ((before, after) in listOf("Rooftop" to "Rooftop", "" to "Example Lounge")) {
            TestKiosk.fresh()
            FirebaseSync.saveIdentity(TestKiosk.app, "venue", before, "table", "T1")
            // This leftover item must be gone afterwards, because the set of names must equal the
            // starter menu's names exactly.
            runBlocking { repo.upsertItem(MenuItemEntity(category = "Old", name = "Gone", description = "", priceCents = 1)) }
            val editor = Robolectric.buildActivity(MenuAdminActivity::class.java).setup().get()
            TestKiosk.idle(500)
            // Clearing toasts makes until below match only this round's toast, not the one from
            // the first round.
            ShadowToast.reset()
            click(editor, "Load starter menu")
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(TestKiosk.until(60_000) { ShadowToast.getTextOfLatestToast() == "✓ Example Lounge menu loaded" })
            TestKiosk.idle(1000) // the rebuilt screen reads the menu before the next round closes the database
            assertEquals(StarterMenus.shishabella().map { it.name }.toSet(), items().map { it.name }.toSet())
            // Loading the starter menu also switches the menu on for the device.
            assertTrue(repo.showMenuOnDevice)
            assertEquals(after, FirebaseSync.getRestaurantNameLocal(TestKiosk.app))
        }
    }

    @Test
    fun allItemsSortByCategoryLowestSortThenNameAndSeedOnlyFillsAnEmptyMenu() {
        TestKiosk.fresh()
        runBlocking {
            repo.seedDummyData()
            val seeded = repo.getAllItems().size
            assertTrue(seeded > 0)
            // A second seeding must not add items, because seeding only fills an empty menu.
            repo.seedDummyData()
            assertEquals(seeded, repo.getAllItems().size)

            repo.replaceAllItems(listOf(
                MenuItemEntity(category = "A", name = "a5", description = "", priceCents = 1, sortOrder = 5),
                MenuItemEntity(category = "A", name = "a3", description = "", priceCents = 1, sortOrder = 3),
                MenuItemEntity(category = "C", name = "c2", description = "", priceCents = 1, sortOrder = 2),
                MenuItemEntity(category = "B", name = "b2", description = "", priceCents = 1, sortOrder = 2),
                MenuItemEntity(category = "B", name = "b9y", description = "", priceCents = 1, sortOrder = 9),
                MenuItemEntity(category = "B", name = "b9x", description = "", priceCents = 1, sortOrder = 9),
            ))
            // Categories sort by their lowest sortOrder: B 2, C 2, A 3. The tie between B and C
            // goes to B. Within B, sortOrder 2 comes before 9, and the two 9s sort by name, b9x
            // before b9y.
            assertEquals(listOf("b2", "b9x", "b9y", "c2", "a3", "a5"), repo.getAllItems().map { it.name })
        }
    }

    // ── helpers ──


    private fun shown(a: Activity) = TestKiosk.views(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun click(a: Activity, text: String) {
        // Only shown views can match, so a hidden view with the same text is skipped, and the
        // first match in tree order gets the click.
        TestKiosk.views(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }.performClick()
        TestKiosk.idle(700)
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    private fun dialog(vararg fields: String) {
        val d: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // zip stops at the shorter list: extra strings are ignored, and any fields left over keep
        // their text.
        TestKiosk.views(d.window!!.decorView).filterIsInstance<EditText>().zip(fields).forEach { (e, t) -> e.setText(t) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestKiosk.idle(700)
    }
}
