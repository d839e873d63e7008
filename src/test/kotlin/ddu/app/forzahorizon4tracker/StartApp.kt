package ddu.app.forzahorizon4tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import ddu.app.forzahorizon4tracker.activities.MainActivity
import ddu.app.forzahorizon4tracker.tools.container.AppService
import ddu.app.forzahorizon4tracker.ui.items.CarItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderMainItem
import ddu.app.forzahorizon4tracker.ui.items.HeaderModelItem
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part, not a test: Robolectric starts the app as Android would (MainApplication, then
 * the launcher MainActivity), lets the first list load, prints the main screen and saves it as
 * target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        repeat(100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val bar = activity.supportActionBar!!
        val tabs = activity.findViewById<BottomNavigationView>(R.id.nav_view_bottom)
        println("${bar.title} | ${bar.subtitle} | tab: ${tabs.menu.findItem(tabs.selectedItemId).title}")
        for (item in AppService.container.fragment.getCarAdapter().carItems) when (item) {
            is HeaderMainItem -> println("${item.manufacturer}: ${item.quantity}")
            is HeaderModelItem -> println("${item.manufacturer}: ${item.quantity}")
            is CarItem -> with(item.car) { println("    $year $manufacturer $model | $PI $typeUnlock | $rarity | quantity $quantity") }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved app/target/main-screen.png")
    }
}
