package ddu.app.forzahorizon4tracker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallListsEveryCarUnderItsManufacturer() {
        val activity = Ui.start()
        val asset = Ui.dao.getAll()
        assertEquals("All", activity.supportActionBar!!.title)
        assertEquals("Quantity ${asset.size}", Ui.subtitle(activity))
        assertEquals(asset.map { it.model }.sorted(), Ui.models().sorted())
        assertEquals("0 of 4 cars owned", Ui.headers()["Porsche"])
        assertEquals(asset.map { it.manufacturer }.toSet(), Ui.headers().keys)
    }
}
