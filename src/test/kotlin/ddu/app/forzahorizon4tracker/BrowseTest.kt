package ddu.app.forzahorizon4tracker

import com.google.android.material.navigation.NavigationView
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before
    fun freshCars() = Ui.resetCars()

    @Test
    fun eachDrawerItemListsJustItsCars() {
        val activity = Ui.start()
        val all = Ui.dao.getAll()
        val cases = listOf<Triple<String, Int, Pair<String, (Car) -> Boolean>>>(
            Triple("by Model", R.menu.nav_menu_model, "Porsche" to { it.manufacturer == "Porsche" }),
            Triple("by Country", R.menu.nav_menu_country, "Japan" to { it.country == "Japan" }),
            Triple("by Class", R.menu.nav_menu_class, "S2 Class" to { it.PI.startsWith("S2 ") }),
            Triple("by Rarity", R.menu.nav_menu_rarity, "Forza Edition" to { it.rarity == "Forza Edition" }),
            Triple("by Type", R.menu.nav_menu_type, "Offroad" to { it.type == "Offroad" }),
            Triple("by Unlock", R.menu.nav_menu_unlock, "Horizon Life" to { it.typeUnlock.startsWith("HL") || it.typeUnlock.startsWith("Purchase") }),
            Triple("by Unlock", R.menu.nav_menu_unlock, "Unobtainable" to { it.typeUnlock.startsWith("Only playable") || it.typeUnlock == "Unreleased" }),
        )
        for ((grouping, menu, item) in cases) {
            MainApplication.setState("nav_type", grouping)
            Functions.navViewMenuUpdate(activity.findViewById<NavigationView>(R.id.nav_view)!!, menu)
            Ui.drawer(activity, item.first)
            val expected = all.filter(item.second).map { it.model }
            assertEquals(item.first, activity.supportActionBar!!.title)
            assertEquals(expected.sorted(), Ui.models().sorted())
            assertEquals("Quantity ${expected.size}", Ui.subtitle(activity))
        }
        Ui.drawer(activity, "All")
        assertEquals(all.size, Ui.cars().size)
    }

    @Test
    fun aFullGarageRefusesOneMoreCar() {
        Ui.own("Jesko", 3)
        MainApplication.garageSpace = 3
        val activity = Ui.start()
        Ui.tap(Ui.row("Regera").itemView)
        assertEquals("Garage is full", ShadowToast.getTextOfLatestToast())
        assertFalse(Ui.stored("Regera").owned)

        Ui.menu(activity, R.id.checkAll)
        assertEquals(listOf("Jesko"), Ui.dao.getAll().filter { it.owned }.map { it.model })
    }
}
