package ddu.app.forzahorizon4tracker

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.Functions
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.ui.items.HeaderMainItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderModelItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun freshCars() {
        Ui.resetCars()
        MainApplication.garageSpace = 1000
    }

    private fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView

    @Test
    fun groupingRadioSwapsTheDrawerMenuAndIsRemembered() {
        val activity = Ui.start()
        Ui.menu(activity, R.id.filter)
        Ui.tap(popup().findViewById(R.id.radioCountry))
        Ui.tap(popup().findViewById(R.id.btnClose))
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view)!!.menu
        assertEquals("Germany", drawer.getItem(2).title)
        assertEquals("All", activity.supportActionBar!!.title)

        val restarted = Ui.start().findViewById<NavigationView>(R.id.nav_view)!!.menu
        assertEquals("Germany", restarted.getItem(2).title)
    }

    @Test
    fun tabsListTheirCarsWithTheirOwnSortAndWording() {
        Ui.own("S800", 2)
        Ui.own("Jesko", 1)
        val activity = Ui.start()
        Ui.tab(activity, R.id.navigation_owned)
        assertEquals(listOf("S800", "Jesko"), Ui.models())
        assertEquals(mapOf("Honda" to "all cars owned", "Koenigsegg" to "1 car owned"), Ui.headers())
        assertEquals("Quantity 2", Ui.subtitle(activity))

        Ui.tab(activity, R.id.navigation_not_owned)
        assertEquals(Ui.dao.getAll().size - 2, Ui.cars().size)
        assertEquals("1 car left", Ui.headers()["Koenigsegg"])
        assertEquals("2 cars left", Ui.headers()["Chevrolet"])
    }

    @Test
    fun tappingACarOwnsItAndRecountsItsHeader() {
        Ui.start()
        Ui.tap(Ui.row("Corvette Stingray Coupe").itemView)
        assertTrue(Ui.stored("Corvette Stingray Coupe").owned)
        assertEquals(1, Ui.stored("Corvette Stingray Coupe").quantity)
        assertEquals("1 of 2 cars owned", Ui.headers()["Chevrolet"])

        Ui.tap(Ui.row("Corvette Stingray Coupe").itemView)
        assertFalse(Ui.stored("Corvette Stingray Coupe").owned)
        assertEquals("0 of 2 cars owned", Ui.headers()["Chevrolet"])
    }

    @Test
    fun quantityPopupSavesTheTypedQuantityAndLongPressResets() {
        Ui.own("Jesko", 4)
        Ui.start()
        Ui.tap(Ui.row("Jesko").itemView.findViewById(R.id.cardQuantityClickable))
        popup().findViewById<EditText>(R.id.display).setText("")
        Ui.tap(popup().findViewById(R.id.btnClose))
        assertEquals(4, Ui.stored("Jesko").quantity)
        Ui.tap(Ui.row("Jesko").itemView.findViewById(R.id.cardQuantityClickable))
        assertEquals("4", popup().findViewById<TextView>(R.id.totalCars).text.toString())
        assertEquals("996", popup().findViewById<TextView>(R.id.freeSpace).text.toString())
        Ui.tap(popup().findViewById(R.id.increment))
        Ui.tap(popup().findViewById(R.id.increment))
        Ui.tap(popup().findViewById(R.id.decrement))
        assertEquals("5", popup().findViewById<EditText>(R.id.display).text.toString())
        assertEquals("995", popup().findViewById<TextView>(R.id.freeSpace).text.toString())
        Ui.tap(popup().findViewById(R.id.btnClose))
        assertEquals(5, Ui.stored("Jesko").quantity)
        assertEquals("5", Ui.row("Jesko").itemView.findViewById<TextView>(R.id.textQuantityCar).text.toString())

        Ui.row("Jesko").itemView.findViewById<View>(R.id.cardQuantityClickable).performLongClick()
        Ui.settle()
        assertFalse(Ui.stored("Jesko").owned)
        assertEquals(0, Ui.stored("Jesko").quantity)
    }

    @Test
    fun longPressShowsTheCarsSpecs() {
        Ui.start()
        Ui.row("Jesko").itemView.performLongClick()
        val car = Ui.stored("Jesko")
        for ((id, text) in listOf(R.id.textModel to car.model, R.id.textClass to car.PI, R.id.textCountry to car.country,
                                  R.id.textSpeed to car.speed.toString(), R.id.textTypeUnlock to car.typeUnlock)) {
            assertEquals(text, popup().findViewById<TextView>(id).text.toString())
        }
    }

    @Test
    fun searchFiltersWordByWord() {
        val activity = Ui.start()
        val search = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.appSearchBar).actionView as SearchView
        search.setQuery("porsche 911", false)
        Ui.settle()
        assertEquals(setOf("911 reimagined by Singer", "911 GT2 RS"), Ui.models().toSet())

        search.setQuery("japan", false)
        Ui.settle()
        assertEquals(4, Ui.cars().size)
        MainApplication.setState("search_country", "false")
        search.setQuery("japa", false)
        Ui.settle()
        assertEquals(0, Ui.cars().size)
    }

    @Test
    fun sortSheetReloadsTheListInThePickedOrder() {
        val activity = Ui.start()
        Ui.menu(activity, R.id.sort)
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        Ui.tap(sheet.findViewById(R.id.swYearDes))
        Ui.tap(sheet.findViewById(R.id.btnClose))
        assertEquals("YearDesc", MainApplication.getStringState("radio_items_sort_all"))
        val years = Ui.cars().map { it.year }
        assertEquals(years.sortedDescending(), years)
        assertEquals(Ui.dao.getAll().size, years.size)
    }

    @Test
    fun checkAllAndUncheckAllSetEveryListedCar() {
        val activity = Ui.start()
        Ui.menu(activity, R.id.checkAll)
        assertTrue(Ui.dao.getAll().all { it.owned && it.quantity == 1 })
        assertEquals("all cars owned", Ui.headers()["Porsche"])

        Ui.menu(activity, R.id.unCheckAll)
        assertTrue(Ui.dao.getAll().none { it.owned || it.quantity > 0 })
    }

    @Test
    fun headerWordingFollowsTheTab() {
        fun main(owned: Int, notOwned: Int, all: Int, inDb: Int, tag: Int) =
            HeaderMainItem("X").also { Functions.headerCountMainItem(it, owned, notOwned, all, inDb, tag) }.quantity
        fun model(owned: Int, notOwned: Int, all: Int, inDb: Int, tag: Int) =
            HeaderModelItem("X").also { Functions.headerCountModelItem(it, owned, notOwned, all, inDb, tag) }.quantity
        for (count in listOf(::main, ::model)) {
            assertEquals("all cars owned", count(2, 0, 2, 2, 0))
            assertEquals("1 of 3 cars owned", count(1, 2, 3, 3, 0))
            assertEquals("0 of 1 car owned", count(0, 1, 1, 1, 0))
            assertEquals("all cars owned", count(2, 0, 2, 2, 1))
            assertEquals("3 cars owned", count(3, 0, 3, 5, 1))
            assertEquals("0 cars owned", count(0, 0, 0, 5, 1))
            assertEquals("1 car owned", count(1, 0, 1, 5, 1))
            assertEquals("2 cars left", count(0, 2, 2, 5, 2))
            assertEquals("all cars owned", count(0, 0, 0, 5, 2))
            assertEquals("1 car left", count(0, 1, 1, 5, 2))
        }
    }

    @Test
    fun sortsOrderAsTheirNamesSay() {
        Ui.start()
        val cars = mutableListOf(
            Car(id = 1, manufacturer = "b", model = "y", year = 2000, owned = true, quantity = 2),
            Car(id = 2, manufacturer = "a", model = "x", year = 1990),
            Car(id = 3, manufacturer = "b", model = "z", year = 1980, owned = true, quantity = 5),
            Car(id = 4, manufacturer = "A", model = "w", year = 2010))
        val orders = mapOf("ModelAsc" to listOf(2, 4, 3, 1), "ModelDesc" to listOf(4, 2, 1, 3),
                           "YearAsc" to listOf(3, 2, 1, 4), "YearDesc" to listOf(4, 1, 2, 3),
                           "QuantityAsc" to listOf(4, 2, 1, 3), "QuantityDesc" to listOf(3, 1, 4, 2))
        for ((key, ids) in orders) {
            MainApplication.setState("radio_items_sort_all", key)
            assertEquals(key, ids, Functions.sortAllFragment(cars).map { it.id })
        }
        MainApplication.setState("radio_items_sort_owned", "YearAsc")
        assertEquals(listOf(3, 1), Functions.sortOwnedFragment(cars).map { it.id })
    }

    @Test
    fun ownershipChangeRemovesTheRowOnlyInDisappearsMode() {
        Ui.own("Jesko", 1)
        Ui.own("S800", 1)
        val activity = Ui.start()
        Ui.tab(activity, R.id.navigation_owned)
        Ui.tap(Ui.row("Jesko").itemView)
        assertEquals(listOf("S800"), Ui.models())
        assertEquals(setOf("Honda"), Ui.headers().keys)
        assertEquals("Quantity 1", Ui.subtitle(activity))

        MainApplication.setState("radio_item_check", "remains")
        Ui.tab(activity, R.id.navigation_not_owned)
        Ui.tap(Ui.row("Regera").itemView)
        assertTrue(Ui.stored("Regera").owned)
        assertTrue("Regera" in Ui.models())
    }
}
