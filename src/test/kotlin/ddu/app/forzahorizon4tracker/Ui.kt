package ddu.app.forzahorizon4tracker

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.db.models.Car
import ddu.app.forzahorizon4tracker.tools.MainApplication
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.items.CarItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderMainItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderModelItem
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives the app under Robolectric as a user does, and reads what the main screen lists. */
object Ui {
    val dao get() = MainApplication.database.carDao()

    /** Lets the app's worker threads finish and runs what they post, advancing the clock. */
    fun settle(rounds: Int = 30) = repeat(rounds) {
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Every car not owned, as on a fresh install (the database outlives a test in its JVM). */
    fun resetCars() = dao.getAll().forEach { dao.update(it.copy(owned = false, quantity = 0)) }

    fun stored(model: String) = dao.getAll().first { it.model == model }

    fun own(model: String, quantity: Int) = dao.update(stored(model).copy(owned = true, quantity = quantity))

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    val adapter get() = AppService.container.fragment.getCarAdapter()

    fun cars(): List<Car> = adapter.carItems.filterIsInstance<CarItem>().map { it.car }

    fun models() = cars().map { it.model }

    fun headers(): Map<String, String> = adapter.carItems.mapNotNull {
        when (it) {
            is HeaderMainItem -> it.manufacturer to it.quantity
            is HeaderModelItem -> it.manufacturer to it.quantity
            else -> null
        }
    }.toMap()

    fun subtitle(activity: MainActivity) = activity.supportActionBar!!.subtitle.toString()

    fun drawer(activity: MainActivity, title: String) {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view)!!.menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        menu.performIdentifierAction(item.itemId, 0)
        settle()
    }

    fun tab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view_bottom)!!.selectedItemId = id
        settle()
    }

    fun menu(activity: MainActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(id, 0)
        settle()
    }

    /** The row of the car with that model, scrolled into view. */
    fun row(model: String): RecyclerView.ViewHolder {
        val position = adapter.carItems.indexOfFirst { it is CarItem && it.car.model == model }
        val list = AppService.container.fragment.getRecyclerView()!!
        list.scrollToPosition(position)
        settle(3)
        return list.findViewHolderForAdapterPosition(position)!!
    }

    fun tap(view: View) {
        view.performClick()
        settle()
    }
}
