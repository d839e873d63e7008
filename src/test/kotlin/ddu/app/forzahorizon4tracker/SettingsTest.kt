package ddu.app.forzahorizon4tracker

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.activities.SettingsActivity
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.items.LoadingItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun freshCars() = Ui.resetCars()

    private fun next(from: android.app.Activity): Intent = shadowOf(from).nextStartedActivity

    private fun settings(from: MainActivity): SettingsActivity {
        Ui.menu(from, R.id.settings)
        return Robolectric.buildActivity(SettingsActivity::class.java, next(from)).setup().get()
    }

    @Test
    fun pageLengthAndCardViewChosenInSettingsShapeTheMainList() {
        val screen = settings(Ui.start())
        screen.findViewById<View>(R.id.radioButton20).performClick()
        screen.findViewById<View>(R.id.radioListCardView).performClick()
        screen.findViewById<View>(R.id.checkBoxModel).performClick()
        screen.onSupportNavigateUp()
        val intent = next(screen)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Ui.settle()

        assertEquals(20, Ui.cars().size)
        assertNotNull(Ui.row(Ui.models().first()).itemView.findViewById(R.id.textModel))
        val list = AppService.container.fragment.getRecyclerView()!!
        assertFalse(list.layoutManager is GridLayoutManager)
        list.scrollToPosition(Ui.adapter.itemCount - 1)
        list.scrollBy(0, 100)
        Ui.settle(1)
        assertTrue(Ui.adapter.carItems.last() is LoadingItem)
        Ui.settle(20)
        assertEquals(40, Ui.cars().size)
        assertFalse(settings(main).findViewById<CheckBox>(R.id.checkBoxModel).isChecked)
    }

    @Test
    fun themeSwitchRestartsTheScreenThemed() {
        val screen = settings(Ui.start())
        screen.findViewById<View>(R.id.themeSwitch).performClick()
        val restarted = Robolectric.buildActivity(SettingsActivity::class.java, next(screen)).setup().get()
        val background = restarted.findViewById<View>(R.id.layoutSettings).background as ColorDrawable
        assertEquals(ContextCompat.getColor(restarted, R.color.QuantityDarkBlue), background.color)

        restarted.findViewById<View>(R.id.paypalBtn).performClick()
        assertEquals(Intent.ACTION_VIEW, next(restarted).action)

        restarted.onBackPressed()
        val main = Robolectric.buildActivity(MainActivity::class.java, next(restarted)).setup().get()
        val drawer = main.findViewById<View>(R.id.nav_view)!!.background as ColorDrawable
        assertEquals(ContextCompat.getColor(main, R.color.pureBlack), drawer.color)
    }
}
