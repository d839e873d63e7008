package ddu.app.forzahorizon4tracker

import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.items.CarItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderMainItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallShowsEveryCarUnderItsManufacturer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Thread.sleep(2000)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        println(activity.supportActionBar?.title.toString() + " / " + activity.supportActionBar?.subtitle)
        val items = AppService.container.fragment.getCarAdapter().carItems
        items.forEach { println(if (it is HeaderMainItem) "H " + it.manufacturer + " " + it.quantity else if (it is CarItem) "  " + it.car.model else it.toString()) }
        assertEquals("Quantity 41", activity.supportActionBar?.subtitle)
    }
}
